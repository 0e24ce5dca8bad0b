-- Schema of the app database, created by DatabaseHelper.onCreate (one statement per ";" line end).
-- Table and column names are those the code names; they are also the server's sync keys.
CREATE TABLE ASDailyAverages (
    UserId INTEGER,
    MeasurementDate TEXT,
    NormalDuration INTEGER,
    IntensiveDuration INTEGER,
    StepsWalked INTEGER,
    StepsRun INTEGER,
    NormalDistanceKm REAL,
    IntensiveDistanceKm REAL,
    NormalDistanceMiles REAL,
    IntensiveDistanceMiles REAL,
    CalConsumption REAL
);
CREATE TABLE ASDeviceSettings (
    ASDeviceSettingsId INTEGER PRIMARY KEY AUTOINCREMENT,
    DeviceId INTEGER,
    UpdatedSource TEXT,
    Source TEXT,
    IsNewRecord INTEGER,
    GlobalTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    MACAddress TEXT,
    UDID TEXT,
    Alarm INTEGER,
    PagingWatch INTEGER,
    LinkLoss INTEGER,
    IncommingCall INTEGER,
    UnreadEmail INTEGER,
    UnreadMessages INTEGER,
    Notification INTEGER,
    TouchTone INTEGER,
    UserId INTEGER
);
CREATE TABLE ASMeasurementDetails (
    ASMeasurementDetailId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    UserId INTEGER,
    GlobalTime TEXT,
    Revision INTEGER,
    CreatedDate TEXT,
    DeviceId INTEGER,
    IsUpdatedManually INTEGER,
    IsAddedManually INTEGER,
    IncludeInGraph INTEGER,
    Comment TEXT,
    StepRun INTEGER,
    StepWalked INTEGER,
    IntensiveDuration INTEGER,
    NormalDuration INTEGER,
    MeasurementTime TEXT,
    MeasurementDate TEXT,
    ASMeasurementID INTEGER,
    UpdatedSource TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    UpdatedDate TEXT
);
CREATE TABLE ASMeasurements (
    ASMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    MeasurementDate TEXT,
    DailyCalConsumption REAL,
    FatBurntGram REAL,
    FatBurntOunce REAL,
    SmileLevel INTEGER,
    TotalDuration INTEGER,
    TotalNormalDuration INTEGER,
    TotalIntensiveDuration INTEGER,
    TotalSteps INTEGER,
    TotalStepsWalked INTEGER,
    TotalStepsRun INTEGER,
    TotalDistanceKm REAL,
    TotalNormalDistanceKm REAL,
    TotalIntensiveDistanceKm REAL,
    TotalDistanceMiles REAL,
    TotalNormalDistanceMiles REAL,
    TotalIntensiveDistanceMiles REAL,
    StrideWalkCm REAL,
    StrideRunCm REAL,
    DeviceId INTEGER,
    BMR REAL,
    Goal INTEGER,
    GoalUnit INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    Revision INTEGER,
    DeletedDate TEXT,
    IsDeleted INTEGER DEFAULT 0,
    GlobalTime TEXT,
    Source TEXT,
    UpdatedSource TEXT,
    CalorieGoal INTEGER,
    IsPartiallyTransferData INTEGER
);
CREATE TABLE ASMonthlyAverages (
    UserId INTEGER,
    Year INTEGER,
    Month INTEGER,
    NormalDuration INTEGER,
    IntensiveDuration INTEGER,
    StepsWalked INTEGER,
    StepsRun INTEGER,
    NormalDistanceKm REAL,
    IntensiveDistanceKm REAL,
    NormalDistanceMiles REAL,
    IntensiveDistanceMiles REAL,
    CalConsumption REAL
);
CREATE TABLE ASSettings (
    ASSettingsID INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    Source TEXT,
    IsNewRecord INTEGER,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    StrideRunInch REAL,
    StrideRunFt REAL,
    StrideRunCm REAL,
    StrideWalkInch REAL,
    StrideWalkFt REAL,
    StrideWalkCm REAL,
    WeightKg REAL,
    WeightPound REAL,
    GoalSteps INTEGER,
    CalorieGoal INTEGER,
    BMR REAL,
    CalorieBurnedPerStep REAL,
    Over100PctGoal INTEGER,
    MACAddress TEXT,
    AlarmMinute INTEGER,
    AlarmHour INTEGER,
    AlarmStatus INTEGER,
    GoalSleep INTEGER,
    GoalUnit INTEGER,
    UDID TEXT
);
CREATE TABLE ASWeeklyAverages (
    UserId INTEGER,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    NormalDuration INTEGER,
    IntensiveDuration INTEGER,
    StepsWalked INTEGER,
    StepsRun INTEGER,
    NormalDistanceKm REAL,
    IntensiveDistanceKm REAL,
    NormalDistanceMiles REAL,
    IntensiveDistanceMiles REAL,
    CalConsumption REAL
);
CREATE TABLE ASYearlyAverages (
    UserId INTEGER,
    Year INTEGER,
    NormalDuration INTEGER,
    IntensiveDuration INTEGER,
    StepsWalked INTEGER,
    StepsRun INTEGER,
    NormalDistanceKm REAL,
    IntensiveDistanceKm REAL,
    NormalDistanceMiles REAL,
    IntensiveDistanceMiles REAL,
    CalConsumption REAL
);
CREATE TABLE AppConfig (
    AppConfigID INTEGER PRIMARY KEY AUTOINCREMENT,
    IsDeleted INTEGER DEFAULT 0,
    Type INTEGER,
    Value TEXT,
    Key TEXT,
    DeletedDate TEXT,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    Revision INTEGER,
    GlobalTime TEXT
);
CREATE TABLE BPDailyAverages (
    UserId INTEGER,
    Date TEXT,
    DayDuration INTEGER,
    AvgSystolic REAL,
    AvgDiastolic REAL,
    AvgPulse REAL,
    AvgMAD REAL,
    IsManualRecord INTEGER,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE BPInfo (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    DeletedBy TEXT,
    UpdatedBy TEXT,
    CreatedBy TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    Culture TEXT,
    Info TEXT
);
CREATE TABLE BPMonthlyAverages (
    UserId INTEGER,
    Year INTEGER,
    Month INTEGER,
    DayDuration INTEGER,
    AvgSystolic REAL,
    AvgDiastolic REAL,
    AvgPulse REAL,
    AvgMAD REAL,
    IsManualRecord INTEGER,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE BPWeeklyAverages (
    UserId INTEGER,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    DayDuration INTEGER,
    AvgSystolic REAL,
    AvgDiastolic REAL,
    AvgPulse REAL,
    AvgMAD REAL,
    IsManualRecord INTEGER,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE BPYearlyAverages (
    UserId INTEGER,
    Year INTEGER,
    DayDuration INTEGER,
    AvgSystolic REAL,
    AvgDiastolic REAL,
    AvgPulse REAL,
    AvgMAD REAL,
    IsManualRecord INTEGER,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE ClientManagement (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    DeletedDate TEXT,
    IsVerified INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Browser TEXT,
    LastLoggedInDate TEXT,
    DeviceId INTEGER,
    DeletedFromDevice INTEGER,
    ClientHardwareModel TEXT,
    Source TEXT,
    Name TEXT,
    OS TEXT,
    CreatedDate TEXT,
    UserId INTEGER,
    OSVersion TEXT,
    Platform TEXT
);
CREATE TABLE DeviceClassDurationSettings (
    DeviceClassDurationSettingId INTEGER PRIMARY KEY AUTOINCREMENT,
    Duration INTEGER,
    UserId INTEGER,
    StartTime TEXT,
    Revision INTEGER,
    EndTime TEXT,
    Source TEXT,
    DeviceClassId INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    GlobalTime TEXT,
    DeletedDate TEXT,
    IsDeleted INTEGER DEFAULT 0,
    UpdatedSource TEXT
);
CREATE TABLE DeviceClassInfo (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    Revision INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    DeletedBy TEXT,
    DeletedDate TEXT,
    UpdatedBy TEXT,
    UpdatedDate TEXT,
    CreatedBy TEXT,
    CreatedDate TEXT,
    Type INTEGER,
    Culture TEXT,
    Info TEXT
);
CREATE TABLE DeviceClasses (
    DeviceClassPrefix TEXT,
    DeviceClassName TEXT,
    ShowInPlatform INTEGER,
    Sequence INTEGER
);
CREATE TABLE DeviceClientDetails (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    Status INTEGER,
    OldUUID TEXT,
    Initial TEXT,
    UUID TEXT,
    DOB TEXT,
    LastWeightBFTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeviceClientRelationshipID INTEGER,
    IsNewRecord INTEGER,
    ActivityLevel INTEGER,
    Weight REAL,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    DeletedDate TEXT,
    BF REAL,
    UpdatedSource TEXT,
    Height REAL,
    OfflineUser INTEGER,
    Gender INTEGER,
    GlobalTime TEXT,
    DatabaseChangeIncrement INTEGER,
    ConsentCode TEXT,
    UserIndex INTEGER
);
CREATE TABLE DeviceClientRelationship (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    ScaleFirmwareVersion TEXT,
    TXPower INTEGER,
    UserId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Unit INTEGER,
    DeviceName TEXT,
    IsNewRecord INTEGER,
    AdvPackagesTimeInterval INTEGER,
    NoOfCreatedUsers INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    Time TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    RSSI INTEGER,
    BTFirmwareVersion TEXT,
    UserDetectionLimit INTEGER,
    OptionalDeviceName TEXT,
    BetteryLevel INTEGER,
    UDID TEXT,
    DeviceId INTEGER,
    IsTrusted INTEGER,
    GlobalTime TEXT
);
CREATE TABLE Devices (
    DeviceID INTEGER PRIMARY KEY AUTOINCREMENT,
    ShowDevice INTEGER,
    CreatedDate TEXT,
    Sequence INTEGER,
    NoOfSupportedUsers INTEGER,
    DeviceName TEXT,
    DeviceClassId INTEGER,
    Unit INTEGER,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE GlucoseDailyAverages (
    UserId INTEGER,
    Date TEXT,
    DayDuration INTEGER,
    AvgValuemmol REAL,
    AvgValuemgdl REAL,
    IsManualRecord INTEGER
);
CREATE TABLE GlucoseInfo (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    DeletedBy TEXT,
    UpdatedBy TEXT,
    CreatedBy TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    Type INTEGER,
    Culture TEXT,
    Info TEXT
);
CREATE TABLE GlucoseMeasurements (
    GlucoseMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    SugarLevel_mgdl REAL,
    UserId INTEGER,
    IsAddedManually INTEGER,
    hBA1c REAL,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER,
    DeviceClientRelationshipId INTEGER,
    DeviceClassDurationSettingId INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    InsulinLong REAL,
    MeasurementTime TEXT,
    BreadUnits REAL,
    Marking INTEGER,
    IncludeInGraph INTEGER,
    Comment TEXT,
    Insulin REAL,
    SerialNumber TEXT,
    MeasurementDate TEXT,
    DeviceId INTEGER,
    GlobalTime TEXT,
    SugarLevel_mmol REAL,
    IsUpdatedManually INTEGER
);
CREATE TABLE GlucoseMonthlyAverages (
    UserId INTEGER,
    Year INTEGER,
    Month INTEGER,
    DayDuration INTEGER,
    AvgValuemmol REAL,
    AvgValuemgdl REAL,
    IsManualRecord INTEGER
);
CREATE TABLE GlucoseSettings (
    GlucoseSettingId INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    Revision INTEGER,
    TargetStartValue_mgdl REAL,
    IsDeleted INTEGER DEFAULT 0,
    DisplayUnit INTEGER,
    TargetStartValue_mmol REAL,
    IsNewRecord INTEGER,
    Source TEXT,
    TargetEndValue_mgdl REAL,
    TargetEndValue_mmol REAL,
    GlobalTime TEXT,
    CreatedDate TEXT,
    UpdatedSource TEXT,
    DeletedDate TEXT,
    UpdatedDate TEXT
);
CREATE TABLE GlucoseWeeklyAverages (
    UserId INTEGER,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    DayDuration INTEGER,
    AvgValuemmol REAL,
    AvgValuemgdl REAL,
    IsManualRecord INTEGER
);
CREATE TABLE GlucoseYearlyAverages (
    UserId INTEGER,
    Year INTEGER,
    DayDuration INTEGER,
    AvgValuemmol REAL,
    AvgValuemgdl REAL,
    IsManualRecord INTEGER
);
CREATE TABLE LastUsedIdentity (
    UserId INTEGER,
    RecordNumber INTEGER,
    TableName TEXT
);
CREATE TABLE LegalInformation (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    Info TEXT,
    CreatedDate TEXT,
    Type INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    GlobalTime TEXT,
    Revision INTEGER,
    DeletedBy TEXT,
    DeletedDate TEXT,
    UpdatedBy TEXT,
    UpdatedDate TEXT,
    CreatedBy TEXT,
    Culture TEXT
);
CREATE TABLE LoginActivity (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    DeletedDate TEXT,
    IsDeleted INTEGER DEFAULT 0,
    UserId INTEGER,
    LoginDateTime TEXT,
    Platform TEXT,
    UserAgent TEXT,
    IsTrusted INTEGER,
    TrustedDateTime TEXT,
    DeviceId INTEGER,
    ClientHardwareModel TEXT,
    Browser TEXT,
    CreatedDate TEXT,
    UserAgreement_IP TEXT,
    UserAgreement_UserAgent TEXT,
    UserAgreement_FingerPrint TEXT,
    IsAddedManually INTEGER,
    IncludeInGraph INTEGER,
    IsUpdatedManually INTEGER,
    UpdatedDate TEXT,
    IsNewRecord INTEGER,
    Revision INTEGER,
    LoginAttemptStatus INTEGER,
    OS TEXT,
    OSVersion TEXT,
    Source TEXT
);
CREATE TABLE LookUp (
    LookupId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    LookUpKey TEXT,
    Sequence INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Description TEXT,
    Name TEXT,
    CreatedDate TEXT,
    Value TEXT,
    GlobalTime TEXT
);
CREATE TABLE LookUpMaster (
    LookupMasterId INTEGER PRIMARY KEY AUTOINCREMENT,
    Name TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    ValueFormat TEXT,
    Description TEXT
);
CREATE TABLE LookupDetails (
    LookupDetailsId INTEGER PRIMARY KEY AUTOINCREMENT,
    Sequence INTEGER,
    Value TEXT,
    DisplayText TEXT,
    LookupMasterId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    IsDefault INTEGER,
    PrintText TEXT,
    Description TEXT,
    Culture TEXT
);
CREATE TABLE MeasurementMedicationRef (
    MeasurementMedicationId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    ScaleMeasurementID INTEGER,
    UserId INTEGER,
    HowOftenTaken TEXT,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER,
    Dose TEXT,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    MeasurementID INTEGER,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    GlucoseMeasurementId INTEGER,
    POMeasurementId INTEGER,
    DoseUnit TEXT,
    MedicationId INTEGER,
    SleepMasterId INTEGER,
    ASMeasurementDetailID INTEGER,
    GlobalTime TEXT
);
CREATE TABLE Measurements (
    MeasurementID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    DeviceClassDurationSettingId INTEGER,
    IncludeInGraph INTEGER,
    RestingIndicator INTEGER,
    HeartRhythmDisorder INTEGER,
    IsNewRecord INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    GlobalTime TEXT,
    MAD INTEGER,
    CreatedDate TEXT,
    DeviceId INTEGER,
    IsUpdatedManually INTEGER,
    IsAddedManually INTEGER,
    Comment TEXT,
    Pulse INTEGER,
    Diastolic INTEGER,
    Systolic INTEGER,
    MeasurementTime TEXT,
    MeasurementDate TEXT,
    UserId INTEGER,
    Revision INTEGER,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    DeviceClientRelationshipId INTEGER
);
CREATE TABLE Medication (
    MedicationId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    MedicationName TEXT,
    UserId INTEGER,
    HowOftenTaken TEXT,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER,
    Dose TEXT,
    StrengthUnit TEXT,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    Strength TEXT,
    DoseUnit TEXT,
    HowTaken TEXT,
    Note TEXT,
    GlobalTime TEXT,
    ReasonForTaking TEXT
);
CREATE TABLE MedicationMaster (
    MasterMedicationId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    MedicationName TEXT
);
CREATE TABLE MedicationTaken (
    MedicationTakenId INTEGER PRIMARY KEY AUTOINCREMENT,
    MedicationName TEXT,
    Strength TEXT,
    StrengthUnit TEXT,
    Dose TEXT,
    DoseUnit TEXT,
    HowTaken TEXT,
    HowOftenTaken TEXT,
    ReasonForTaking TEXT,
    Note TEXT,
    Source TEXT,
    MedicationTakenDate TEXT,
    MedicationTakenTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    UpdatedDate TEXT,
    Revision INTEGER,
    MedicationSource TEXT,
    UserId INTEGER,
    CreatedDate TEXT,
    DeletedDate TEXT,
    MedicationId INTEGER,
    IsNewRecord INTEGER
);
CREATE TABLE ObbetiaDevices (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    UpdatedSource TEXT,
    Source TEXT,
    IsNewRecord INTEGER,
    GlobalTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    CreatedDate TEXT,
    DeviceName TEXT,
    DeviceCategory INTEGER,
    DeviceClass INTEGER,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT
);
CREATE TABLE PODailyAverages (
    UserId INTEGER,
    Date TEXT,
    AvgSPO2 REAL,
    AvgPulse REAL,
    IsManualRecord INTEGER
);
CREATE TABLE POMeasurements (
    POMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    StartDate TEXT,
    StartTime TEXT,
    EndDate TEXT,
    EndTime TEXT,
    PulseMaxVal INTEGER,
    PulseMinVal INTEGER,
    PulseAvgVal INTEGER,
    SPO2MaxVal INTEGER,
    SPO2MinVal INTEGER,
    SPO2AvgVal INTEGER,
    Duration INTEGER,
    Comment TEXT,
    IncludeInGraph INTEGER,
    IsAddedManually INTEGER,
    IsUpdatedManually INTEGER,
    DeviceId INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    Revision INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    GlobalTime TEXT,
    IsNewRecord INTEGER,
    Source TEXT,
    UpdatedSource TEXT,
    DeviceClientRelationshipId INTEGER
);
CREATE TABLE POMonthlyAverages (
    UserId INTEGER,
    Year INTEGER,
    Month INTEGER,
    AvgSPO2 REAL,
    AvgPulse REAL,
    IsManualRecord INTEGER
);
CREATE TABLE POWeeklyAverages (
    UserId INTEGER,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    AvgSPO2 REAL,
    AvgPulse REAL,
    IsManualRecord INTEGER
);
CREATE TABLE POYearlyAverages (
    UserId INTEGER,
    Year INTEGER,
    AvgSPO2 REAL,
    AvgPulse REAL,
    IsManualRecord INTEGER
);
CREATE TABLE PdfExportStatistics (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    GlobalTime TEXT,
    TotalCount INTEGER,
    VisitDate TEXT,
    CreatedDate TEXT
);
CREATE TABLE ProductOverview (
    ProductOverviewId INTEGER PRIMARY KEY AUTOINCREMENT,
    Sequence INTEGER,
    UpdatedBy TEXT,
    CreatedBy TEXT,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    Culture TEXT,
    ImageName TEXT,
    ProductCategoryName TEXT,
    ProductOverviewValue TEXT,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE ProductOverviewDetails (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    Sequence INTEGER,
    UpdatedBy TEXT,
    CreatedBy TEXT,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    BigImageName TEXT,
    SmallImageName TEXT,
    Culture TEXT,
    DetailDescription TEXT,
    ShortDescription TEXT,
    ProductName TEXT,
    ProductOverviewValue TEXT,
    IsDeleted INTEGER DEFAULT 0,
    IsActive INTEGER
);
CREATE TABLE ReleaseVersionMasterTable (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    OriginalVersion TEXT,
    VersionNr INTEGER,
    Application TEXT,
    CreatedDate TEXT,
    SyncVersion TEXT
);
CREATE TABLE ScaleDailyAverages (
    UserId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Date TEXT,
    AvgWeightKg REAL,
    AvgWeightPound REAL,
    AvgBodyFatPct REAL,
    AvgBodyFatPctUpper REAL,
    AvgBodyFatPctLower REAL,
    AvgWaterPct REAL,
    AvgMusclePct REAL,
    AvgMusclePctUpper REAL,
    AvgMusclePctLower REAL,
    IsManualRecord INTEGER
);
CREATE TABLE ScaleInfo (
    Id INTEGER PRIMARY KEY AUTOINCREMENT,
    DeletedBy TEXT,
    UpdatedBy TEXT,
    CreatedBy TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    Type INTEGER,
    Culture TEXT,
    Info TEXT
);
CREATE TABLE ScaleMeasurements (
    ScaleMeasurementID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    Revision INTEGER,
    WaterPct REAL,
    BoneMassKg REAL,
    ActivityGrade INTEGER,
    UserId INTEGER,
    IsAddedManually INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER,
    BodyFatPctUpper REAL,
    MusclePctUpper REAL,
    BMRKCal REAL,
    CreatedDate TEXT,
    WeightKg REAL,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    MeasurementTime TEXT,
    AMRKCal REAL,
    MusclePct REAL,
    WeightGoalLb REAL,
    BodyFatPct REAL,
    IncludeInGraph INTEGER,
    BoneMassPound REAL,
    WeightGoalKg REAL,
    Comment TEXT,
    Impedance REAL,
    MeasurementDate TEXT,
    DeviceId INTEGER,
    MusclePctLower REAL,
    BMI REAL,
    WeightPound REAL,
    GlobalTime TEXT,
    BodyFatPctLower REAL,
    IsUpdatedManually INTEGER,
    DeviceClientRelationshipId INTEGER
);
CREATE TABLE ScaleMonthlyAverages (
    UserId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Year INTEGER,
    Month INTEGER,
    AvgWeightKg REAL,
    AvgWeightPound REAL,
    AvgBodyFatPct REAL,
    AvgBodyFatPctUpper REAL,
    AvgBodyFatPctLower REAL,
    AvgWaterPct REAL,
    AvgMusclePct REAL,
    AvgMusclePctUpper REAL,
    AvgMusclePctLower REAL,
    IsManualRecord INTEGER
);
CREATE TABLE ScaleWeeklyAverages (
    UserId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    AvgWeightKg REAL,
    AvgWeightPound REAL,
    AvgBodyFatPct REAL,
    AvgBodyFatPctUpper REAL,
    AvgBodyFatPctLower REAL,
    AvgWaterPct REAL,
    AvgMusclePct REAL,
    AvgMusclePctUpper REAL,
    AvgMusclePctLower REAL,
    IsManualRecord INTEGER
);
CREATE TABLE ScaleYearlyAverages (
    UserId INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    Year INTEGER,
    AvgWeightKg REAL,
    AvgWeightPound REAL,
    AvgBodyFatPct REAL,
    AvgBodyFatPctUpper REAL,
    AvgBodyFatPctLower REAL,
    AvgWaterPct REAL,
    AvgMusclePct REAL,
    AvgMusclePctUpper REAL,
    AvgMusclePctLower REAL,
    IsManualRecord INTEGER
);
CREATE TABLE Settings (
    SettingId INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    Revision INTEGER,
    TimeFormat TEXT,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER,
    Source TEXT,
    FirstDayOfWeek INTEGER,
    UpdatedDate TEXT,
    Version TEXT,
    Language TEXT,
    DateFormat TEXT,
    CreatedDate TEXT,
    MetricFormat TEXT,
    GlobalTime TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT
);
CREATE TABLE SleepDetails (
    SleepDetailId INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    SleepMasterId INTEGER,
    Datetime TEXT,
    ByteValue TEXT,
    SleepMode INTEGER,
    DeviceId INTEGER,
    CreatedDate TEXT,
    GlobalTime TEXT,
    Source TEXT,
    IsDeleted INTEGER DEFAULT 0
);
CREATE TABLE SleepMaster (
    SleepMasterId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    UserId INTEGER,
    Date TEXT,
    TotalSleep INTEGER,
    DeepSleep INTEGER,
    LightSleep INTEGER,
    Awake INTEGER,
    GoalSleep INTEGER,
    Comment TEXT,
    IncludeInGraph INTEGER,
    IsAddedManually INTEGER,
    IsUpdatedManually INTEGER,
    DeviceId INTEGER,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    Revision INTEGER,
    DeletedDate TEXT,
    IsDeleted INTEGER DEFAULT 0,
    GlobalTime TEXT,
    UpdatedSource TEXT,
    IsPartiallyTransferData INTEGER
);
CREATE TABLE SleepMonthlyAverages (
    UserId INTEGER,
    Year INTEGER,
    Month INTEGER,
    TotalSleep INTEGER,
    DeepSleep INTEGER,
    LightSleep INTEGER,
    Awake INTEGER,
    GoalSleep INTEGER
);
CREATE TABLE SleepWeeklyAverages (
    UserId INTEGER,
    WeekStartDate TEXT,
    WeekEndDate TEXT,
    TotalSleep INTEGER,
    DeepSleep INTEGER,
    LightSleep INTEGER,
    Awake INTEGER,
    GoalSleep INTEGER
);
CREATE TABLE SleepYearlyAverages (
    UserId INTEGER,
    Year INTEGER,
    TotalSleep INTEGER,
    DeepSleep INTEGER,
    LightSleep INTEGER,
    Awake INTEGER,
    GoalSleep INTEGER
);
CREATE TABLE SyncHistory (
    SyncHistoryId INTEGER PRIMARY KEY AUTOINCREMENT,
    EndTime TEXT,
    Status INTEGER,
    StartTime TEXT,
    UserId INTEGER
);
CREATE TABLE SyncHistoryDetail (
    SyncHistoryDetailId INTEGER PRIMARY KEY AUTOINCREMENT,
    SyncHistoryId INTEGER,
    TableName TEXT,
    DownloadedRecords INTEGER,
    DownloadStatus INTEGER,
    DownloadEndTime TEXT,
    DownloadStartTime TEXT,
    UploadEndTime TEXT,
    UploadStatus INTEGER,
    UploadStartTime TEXT,
    UploadedRecords INTEGER
);
CREATE TABLE SyncRecordHistory (
    UserId INTEGER,
    LastsyncHistoryID INTEGER,
    TableName TEXT
);
CREATE TABLE SynchronizationQueue (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    RecordData TEXT,
    TableName TEXT,
    UserId INTEGER
);
CREATE TABLE User (
    UserId INTEGER PRIMARY KEY AUTOINCREMENT,
    IsLastActive INTEGER,
    UpdatedSource TEXT,
    UpdatedDate TEXT,
    GlobalTime TEXT,
    IsEmailVerified INTEGER,
    IsGDPRAccepted INTEGER,
    GDPRAcceptedPlatform TEXT,
    GDPRAcceptedDateTime TEXT,
    SafeLogin INTEGER,
    SafeLoginPIN TEXT,
    IsGuestUser INTEGER,
    Password TEXT,
    Source TEXT,
    FinalIdentifier TEXT,
    EmailId TEXT,
    FirstName TEXT,
    isDoubleOptInNewsletter INTEGER,
    LastName TEXT,
    ShowTutorial INTEGER,
    DeviceId INTEGER,
    HeightFeet REAL,
    HeightCM REAL,
    HeightInch REAL,
    Gender INTEGER,
    CreatedDate TEXT,
    DOB TEXT,
    BiologicalGender INTEGER,
    IsNewRecord INTEGER,
    isGuestToCloud INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER
);
CREATE TABLE UserDevices (
    ID INTEGER PRIMARY KEY AUTOINCREMENT,
    UserId INTEGER,
    DeviceId INTEGER,
    IsSelected INTEGER,
    Initials TEXT,
    UDID TEXT,
    Source TEXT,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    CreatedDate TEXT,
    UpdatedDate TEXT,
    DeletedDate TEXT,
    Revision INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    IsNewRecord INTEGER
);
CREATE TABLE UserProfilePicture (
    UserProfilePictureId INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    IsDeleted INTEGER DEFAULT 0,
    ImageBlob BLOB,
    CreatedDate TEXT,
    UserId INTEGER,
    UpdatedDate TEXT,
    GlobalTime TEXT,
    DeletedDate TEXT,
    UpdatedSource TEXT,
    ImageData TEXT
);
CREATE TABLE UserSyncSettings (
    SyncSettingsId INTEGER PRIMARY KEY AUTOINCREMENT,
    Roaming INTEGER,
    MobileDataConnection INTEGER,
    Wireless INTEGER,
    IsDeleted INTEGER DEFAULT 0,
    SyncTimeInterval INTEGER,
    IsAutoSync INTEGER,
    UserId INTEGER
);
CREATE TABLE WeightSettings (
    WeightSettingsID INTEGER PRIMARY KEY AUTOINCREMENT,
    Source TEXT,
    IsNewRecord INTEGER,
    UpdatedSource TEXT,
    GlobalTime TEXT,
    IsDeleted INTEGER DEFAULT 0,
    DeletedDate TEXT,
    Revision INTEGER,
    UpdatedDate TEXT,
    CreatedDate TEXT,
    TargetWeightLb REAL,
    TargetWeightKg REAL,
    UserId INTEGER
);
-- Master rows the app reads but never writes (the server sync does not send them).
INSERT INTO ReleaseVersionMasterTable (Application, VersionNr, OriginalVersion, SyncVersion, CreatedDate) VALUES ('Android', 30, '3.0', '3.0', strftime('%Y-%m-%dT%H:%M:%f', 'now'));
INSERT INTO DeviceClasses (DeviceClassName, DeviceClassPrefix, Sequence, ShowInPlatform) VALUES ('Scale', 'Scale', 1, 1);
INSERT INTO DeviceClasses (DeviceClassName, DeviceClassPrefix, Sequence, ShowInPlatform) VALUES ('Blood pressure', 'BloodPressure', 2, 1);
INSERT INTO DeviceClasses (DeviceClassName, DeviceClassPrefix, Sequence, ShowInPlatform) VALUES ('Activity', 'Activity', 3, 1);
INSERT INTO DeviceClasses (DeviceClassName, DeviceClassPrefix, Sequence, ShowInPlatform) VALUES ('Sleep', 'Sleep', 4, 1);
-- Look-up choices and configuration the app reads and only the server sync ever wrote.
-- LookupDetails: the settings' choices in each language's culture (4 date formats, 5 time formats, 6 units,
-- 9 languages), values as the settings store them.
WITH lang(s, v, t) AS (VALUES (1, 'en-US', 'English'), (2, 'de-DE', 'Deutsch'), (3, 'fr-FR', 'Français'),
        (4, 'es-ES', 'Español'), (5, 'it-IT', 'Italiano'), (6, 'nl-NL', 'Nederlands'), (7, 'sv-SE', 'Svenska'),
        (8, 'pl-PL', 'Polski'), (9, 'pt-PT', 'Português'), (10, 'el-GR', 'Ελληνικά'), (11, 'da-DK', 'Dansk'),
        (12, 'fi-FI', 'Suomi'), (13, 'cs-CZ', 'Čeština'), (14, 'sl-SI', 'Slovenščina'), (15, 'hu-HU', 'Magyar'),
        (16, 'ro-RO', 'Română'), (17, 'sk-SK', 'Slovenčina'), (18, 'bg-BG', 'Български'), (19, 'hr-HR', 'Hrvatski')),
    choice(m, s, v, t) AS (VALUES (4, 1, 'dd.MM.yyyy', 'dd.MM.yyyy'), (4, 2, 'dd/MM/yyyy', 'dd/MM/yyyy'),
        (4, 3, 'MM/dd/yyyy', 'MM/dd/yyyy'), (4, 4, 'yyyy-MM-dd', 'yyyy-MM-dd'), (5, 1, '12-hours', '12 hours'),
        (5, 2, '24-hours', '24 hours'), (6, 1, 'Metric', 'Metric (kg, cm)'), (6, 2, 'Imperial', 'Imperial (lb, ft)')
        UNION ALL SELECT 9, s, v, t FROM lang)
INSERT INTO LookupDetails (LookupMasterId, Sequence, Value, DisplayText, Culture)
SELECT choice.m, choice.s, choice.v, choice.t, lang.v FROM choice, lang;
-- AppConfig: the locale of the date pickers for each date format (without its separators) and language: the language's own.
INSERT INTO AppConfig (Type, Key, Value)
SELECT DISTINCT replace(replace(replace(f.Value, '/', ''), '.', ''), '-', ''), l.Value, l.Value FROM LookupDetails f, LookupDetails l
WHERE f.LookupMasterId = 4 AND l.LookupMasterId = 9 AND f.Culture = 'en-US' AND l.Culture = 'en-US';
-- AppConfig RateAppConfig: the rater asks from the fifth start on (after "later" once three days have passed since the
-- first start) and opens the store page.
INSERT INTO AppConfig (Type, Key, Value) VALUES ('RateAppConfig', 'UseCount', '5'), ('RateAppConfig', 'ReminderDay', '3'),
    ('RateAppConfig', 'AndroidRateAppLink', 'market://details?id=de.elmetix.healthcoach');
-- LegalInformation: the legal texts the screens read before the first master-data download, under the cloud's Ids so
-- that the download replaces them; dated before any download, so a newer text under another Id is the one shown.
WITH legal(i, t, c, info) AS (VALUES
        (1, 'GDPR', 'en-US', '<p>Data privacy: your measurements and profile are stored in your account and used only to show them to you.</p>'),
        (2, 'GDPR', 'de-DE', '<p>Datenschutz: Ihre Messwerte und Ihr Profil werden in Ihrem Konto gespeichert und nur Ihnen angezeigt.</p>'),
        (3, 'PrivacyPolicy', 'en-US', '<p>Imprint: Health Coach app and cloud.</p>'),
        (4, 'PrivacyPolicy', 'de-DE', '<p>Impressum: Health Coach App und Cloud.</p>'),
        (5, 'TermsOfUse', 'en-US', '<p>Terms of use: this app shows your measurements; it gives no medical advice.</p>'),
        (6, 'TermsOfUse', 'de-DE', '<p>Nutzungsbedingungen: Diese App zeigt Ihre Messwerte an; sie gibt keinen medizinischen Rat.</p>'),
        (7, 'TermsOfSale', 'en-US', '<p>Privacy policy: we keep your data only for the services of this app.</p>'),
        (8, 'TermsOfSale', 'de-DE', '<p>Datenschutzerklärung: Wir speichern Ihre Daten nur für die Dienste dieser App.</p>'),
        (9, 'Disclaimer', 'en-US', '<p>Disclaimer: ask your doctor before acting on a measurement.</p>'),
        (10, 'Disclaimer', 'de-DE', '<p>Haftungsausschluss: Fragen Sie Ihren Arzt, bevor Sie aufgrund eines Messwerts handeln.</p>'))
INSERT INTO LegalInformation (Id, Type, Culture, Info, CreatedDate) SELECT i, t, c, info, '2020-01-01T00:00:00.000' FROM legal;
