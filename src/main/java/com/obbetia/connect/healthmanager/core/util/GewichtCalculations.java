/*
 * Holds fixed reference tables for body fat, muscle, BMI and body water, split by sex and age
 * band, and turns the row that fits the current user into numbers or display strings. getInstance
 * hands out one shared object whose constructor fills every table once, and after that the tables
 * are only read. Each get...Range method picks an age row through its get...AgeIndex method, which
 * reads Constants.DOB. It picks the male or female table from Constants.Gender, or from
 * Constants.BiologicalGender when Gender is Diverse, and copies that row into a new 1 by 30 array.
 * The ...ForInfo methods read fixed columns of that row as band limits and format them.
 */
package com.obbetia.connect.healthmanager.core.util;

import android.content.Context;

import com.obbetia.connect.healthmanager.core.R;

import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * Every table row has 30 cells, and the copy loops in the range methods read indices 0 to 29, so
 * each row must keep all 30 cells filled. The ...ForInfo methods read limits by fixed column
 * position: 3, 12 and 21 for body fat and BMI, 6 and 20 for muscle, and 9 and 23 for water. Moving
 * values between columns therefore changes the bands that the labels show.
 */
public class GewichtCalculations {
    /**
     * Body-fat limits for males. The row is the value from getBodyfatAgeIndex (0 to 7), and the
     * column is one of 30 graded cut points. Column 3 rises by exactly 1 from each row to the
     * next, from 11 in row 0 to 18 in row 7, while columns 22 to 29 climb in large steps to just
     * over 60 in every row.
     */
    private double[][] bodyfat_male = new double[8][30]; //8 Age ranges and 30 Values per Range
    /**
     * Female body-fat limits, indexed like bodyfat_male. Rows 0 to 2 hold the same 30 values as
     * bodyfat_male rows 5 to 7, so a female in the 10 to 14 band gets the same limits as a male in
     * the 50 to 59 band.
     */
    private double[][] bodyfat_female = new double[8][30]; //8 Age ranges and 30 Values per Range
    /**
     * Muscle limits for males, with rows chosen by getMuscleAgeIndex, which uses the same eight
     * bands as body fat. Column 0 drops by exactly 1 from each row to the next, from 36.3 down to
     * 29.3, so each older band starts lower.
     */
    private double[][] muscle_male = new double[8][30]; //8 Age ranges and 30 Values per Range
    /**
     * Female muscle limits, with the same row layout as muscle_male. Column 0 runs 29.1, 28.1,
     * 27.1, 26, 24, 23, 22 and 21 down the eight rows.
     */
    private double[][] muscle_female = new double[8][30]; //8 Age ranges and 30 Values per Range
    /**
     * BMI limits for males in eleven rows, as getBmiAgeIndex maps them: rows 0 to 9 cover one year
     * of age each from 10 to 19, and row 10 covers every age from 20 to 100.
     */
    private double[][] bmi_male = new double[11][30]; //11 Age ranges and 30 Values per Range
    /**
     * Female BMI limits in the same eleven-row layout. Row 10 holds the same 30 values as bmi_male
     * row 10, so from age 20 upward both sexes get identical BMI bands.
     */
    private double[][] bmi_female = new double[11][30]; //11 Age ranges and 30 Values per Range

    /**
     * Body-water limits for males in a single row. getWaterAgeIndex returns 0 for every age from
     * 10 to 100, so age only decides whether a row is used at all.
     */
    private double[][] water_male = new double[1][30]; //1 Age ranges and 30 Values per Range
    /**
     * Female body-water limits in one row, read the same way as water_male.
     */
    private double[][] water_female = new double[1][30]; //1 Age ranges and 30 Values per Range

    /**
     * Shared instance. It stays null until the first getInstance call and is kept afterwards.
     */
    private static GewichtCalculations _GewichtCalculations;

    /**
     * The constructor is private, so getInstance is the only way to obtain an object. Because the
     * tables are filled here, every object handed out already holds all the values that the range
     * methods copy.
     */
    private GewichtCalculations() {
        initializeData();
    }

    /**
     * Creates the object on the first call only, and later calls return that same object, so the
     * tables are filled once no matter how many callers ask.
     */
    public static GewichtCalculations getInstance() {
        if (_GewichtCalculations == null) {
            _GewichtCalculations = new GewichtCalculations();
        }
        return _GewichtCalculations;
    }

    /**
     * Each init method writes only its own array, so the order of these calls does not change the
     * result. If one of these calls were removed, that array would keep Java's default zeros, and
     * every range method reading it would return zero limits.
     */
    private void initializeData() {
        initBodyfatMaleData();
        initBodyfatFemaleData();

        initMuscleMaleData();
        initMuscleFemaleData();

        initBmiMaleData();
        initBmiFemaleData();

        initWaterMaleData();
        initWaterFeMaleData();
    }

    /**
     * Row 0 shows the shape that every row of this table follows. Columns 0 to 3 climb by about 2
     * (5, 7, 9, 11), columns 3 to 21 by about 0.55 (11 to 21.1), and columns 21 to 29 by about 4.9
     * (21.1 to 60.1). getBFRangeForInfo reads columns 3, 12 and 21, so for row 0 its limits come
     * from 11, 16.1 and 21.1.
     */
    private void initBodyfatMaleData() {
        bodyfat_male[0][0] = 5;
        bodyfat_male[0][1] = 7;
        bodyfat_male[0][2] = 9;
        bodyfat_male[0][3] = 11;
        bodyfat_male[0][4] = 11.6;
        bodyfat_male[0][5] = 12.1;
        bodyfat_male[0][6] = 12.7;
        bodyfat_male[0][7] = 13.3;
        bodyfat_male[0][8] = 13.8;
        bodyfat_male[0][9] = 14.4;
        bodyfat_male[0][10] = 15;
        bodyfat_male[0][11] = 15.5;
        bodyfat_male[0][12] = 16.1;
        bodyfat_male[0][13] = 16.7;
        bodyfat_male[0][14] = 17.2;
        bodyfat_male[0][15] = 17.8;
        bodyfat_male[0][16] = 18.3;
        bodyfat_male[0][17] = 18.9;
        bodyfat_male[0][18] = 19.4;
        bodyfat_male[0][19] = 20;
        bodyfat_male[0][20] = 20.5;
        bodyfat_male[0][21] = 21.1;
        bodyfat_male[0][22] = 26;
        bodyfat_male[0][23] = 30.9;
        bodyfat_male[0][24] = 35.7;
        bodyfat_male[0][25] = 40.6;
        bodyfat_male[0][26] = 45.5;
        bodyfat_male[0][27] = 50.4;
        bodyfat_male[0][28] = 55.2;
        bodyfat_male[0][29] = 60.1;

        // Row 1 (ages 15 to 19) is row 0 raised by 1 from column 3 through column 21, for example
        // 12 against 11 and 22.1 against 21.1. Its top columns end near the same ceiling of about
        // 60.
        bodyfat_male[1][0] = 5.3;
        bodyfat_male[1][1] = 7.5;
        bodyfat_male[1][2] = 9.8;
        bodyfat_male[1][3] = 12;
        bodyfat_male[1][4] = 12.6;
        bodyfat_male[1][5] = 13.1;
        bodyfat_male[1][6] = 13.7;
        bodyfat_male[1][7] = 14.3;
        bodyfat_male[1][8] = 14.8;
        bodyfat_male[1][9] = 15.4;
        bodyfat_male[1][10] = 16;
        bodyfat_male[1][11] = 16.5;
        bodyfat_male[1][12] = 17.1;
        bodyfat_male[1][13] = 17.7;
        bodyfat_male[1][14] = 18.2;
        bodyfat_male[1][15] = 18.8;
        bodyfat_male[1][16] = 19.3;
        bodyfat_male[1][17] = 19.9;
        bodyfat_male[1][18] = 20.4;
        bodyfat_male[1][19] = 21;
        bodyfat_male[1][20] = 21.5;
        bodyfat_male[1][21] = 22.1;
        bodyfat_male[1][22] = 26.9;
        bodyfat_male[1][23] = 31.6;
        bodyfat_male[1][24] = 36.4;
        bodyfat_male[1][25] = 41.2;
        bodyfat_male[1][26] = 45.9;
        bodyfat_male[1][27] = 50.7;
        bodyfat_male[1][28] = 55.5;
        bodyfat_male[1][29] = 60.2;

        // Row 2 serves ages 20 to 29 and again sits 1 above the row before it in columns 3 to 21.
        // Column 3 is 13, column 12 is 18.1 and column 21 is 23.1.
        bodyfat_male[2][0] = 5.5;
        bodyfat_male[2][1] = 8;
        bodyfat_male[2][2] = 10.5;
        bodyfat_male[2][3] = 13;
        bodyfat_male[2][4] = 13.6;
        bodyfat_male[2][5] = 14.1;
        bodyfat_male[2][6] = 14.7;
        bodyfat_male[2][7] = 15.3;
        bodyfat_male[2][8] = 15.8;
        bodyfat_male[2][9] = 16.4;
        bodyfat_male[2][10] = 17;
        bodyfat_male[2][11] = 17.5;
        bodyfat_male[2][12] = 18.1;
        bodyfat_male[2][13] = 18.7;
        bodyfat_male[2][14] = 19.2;
        bodyfat_male[2][15] = 19.8;
        bodyfat_male[2][16] = 20.3;
        bodyfat_male[2][17] = 20.9;
        bodyfat_male[2][18] = 21.4;
        bodyfat_male[2][19] = 22;
        bodyfat_male[2][20] = 22.5;
        bodyfat_male[2][21] = 23.1;
        bodyfat_male[2][22] = 27.8;
        bodyfat_male[2][23] = 32.4;
        bodyfat_male[2][24] = 37.1;
        bodyfat_male[2][25] = 41.7;
        bodyfat_male[2][26] = 46.4;
        bodyfat_male[2][27] = 51;
        bodyfat_male[2][28] = 55.7;
        bodyfat_male[2][29] = 60.3;

        // Row 3 (ages 30 to 39) gives a 35-year-old male body-fat limits of 14, 19.1 and 24.1 from
        // columns 3, 12 and 21.
        bodyfat_male[3][0] = 5.8;
        bodyfat_male[3][1] = 8.5;
        bodyfat_male[3][2] = 11.3;
        bodyfat_male[3][3] = 14;
        bodyfat_male[3][4] = 14.6;
        bodyfat_male[3][5] = 15.1;
        bodyfat_male[3][6] = 15.7;
        bodyfat_male[3][7] = 16.3;
        bodyfat_male[3][8] = 16.8;
        bodyfat_male[3][9] = 17.4;
        bodyfat_male[3][10] = 18;
        bodyfat_male[3][11] = 18.5;
        bodyfat_male[3][12] = 19.1;
        bodyfat_male[3][13] = 19.7;
        bodyfat_male[3][14] = 20.2;
        bodyfat_male[3][15] = 20.8;
        bodyfat_male[3][16] = 21.3;
        bodyfat_male[3][17] = 21.9;
        bodyfat_male[3][18] = 22.4;
        bodyfat_male[3][19] = 23;
        bodyfat_male[3][20] = 23.5;
        bodyfat_male[3][21] = 24.1;
        bodyfat_male[3][22] = 28.6;
        bodyfat_male[3][23] = 33.2;
        bodyfat_male[3][24] = 37.7;
        bodyfat_male[3][25] = 42.3;
        bodyfat_male[3][26] = 46.8;
        bodyfat_male[3][27] = 51.4;
        bodyfat_male[3][28] = 55.9;
        bodyfat_male[3][29] = 60.5;

        // Row 4 (ages 40 to 49) gives a male aged 45 body-fat limits of 15, 20.1 and 25.1 from
        // columns 3, 12 and 21.
        bodyfat_male[4][0] = 6;
        bodyfat_male[4][1] = 9;
        bodyfat_male[4][2] = 12;
        bodyfat_male[4][3] = 15;
        bodyfat_male[4][4] = 15.6;
        bodyfat_male[4][5] = 16.1;
        bodyfat_male[4][6] = 16.7;
        bodyfat_male[4][7] = 17.3;
        bodyfat_male[4][8] = 17.8;
        bodyfat_male[4][9] = 18.4;
        bodyfat_male[4][10] = 19;
        bodyfat_male[4][11] = 19.5;
        bodyfat_male[4][12] = 20.1;
        bodyfat_male[4][13] = 20.7;
        bodyfat_male[4][14] = 21.2;
        bodyfat_male[4][15] = 21.8;
        bodyfat_male[4][16] = 22.3;
        bodyfat_male[4][17] = 22.9;
        bodyfat_male[4][18] = 23.4;
        bodyfat_male[4][19] = 24;
        bodyfat_male[4][20] = 24.5;
        bodyfat_male[4][21] = 25.1;
        bodyfat_male[4][22] = 29.5;
        bodyfat_male[4][23] = 34;
        bodyfat_male[4][24] = 38.4;
        bodyfat_male[4][25] = 42.8;
        bodyfat_male[4][26] = 47.3;
        bodyfat_male[4][27] = 51.7;
        bodyfat_male[4][28] = 56.1;
        bodyfat_male[4][29] = 60.6;

        bodyfat_male[5][0] = 6.3;
        bodyfat_male[5][1] = 9.5;
        bodyfat_male[5][2] = 12.8;
        bodyfat_male[5][3] = 16;
        bodyfat_male[5][4] = 16.6;
        bodyfat_male[5][5] = 17.1;
        bodyfat_male[5][6] = 17.7;
        bodyfat_male[5][7] = 18.3;
        bodyfat_male[5][8] = 18.8;
        bodyfat_male[5][9] = 19.4;
        bodyfat_male[5][10] = 20;
        bodyfat_male[5][11] = 20.5;
        bodyfat_male[5][12] = 21.1;
        bodyfat_male[5][13] = 21.7;
        bodyfat_male[5][14] = 22.2;
        bodyfat_male[5][15] = 22.8;
        bodyfat_male[5][16] = 23.3;
        bodyfat_male[5][17] = 23.9;
        bodyfat_male[5][18] = 24.4;
        bodyfat_male[5][19] = 25;
        bodyfat_male[5][20] = 25.5;
        bodyfat_male[5][21] = 26.1;
        bodyfat_male[5][22] = 30.4;
        bodyfat_male[5][23] = 34.7;
        bodyfat_male[5][24] = 39.1;
        bodyfat_male[5][25] = 43.4;
        bodyfat_male[5][26] = 47.7;
        bodyfat_male[5][27] = 52;
        bodyfat_male[5][28] = 56.4;
        bodyfat_male[5][29] = 60.7;

        // Row 6 (ages 60 to 69) is repeated value for value as bodyfat_female row 1. A change to
        // one does not carry over to the other, so both must be edited to keep them equal.
        bodyfat_male[6][0] = 6.5;
        bodyfat_male[6][1] = 10;
        bodyfat_male[6][2] = 13.5;
        bodyfat_male[6][3] = 17;
        bodyfat_male[6][4] = 17.6;
        bodyfat_male[6][5] = 18.1;
        bodyfat_male[6][6] = 18.7;
        bodyfat_male[6][7] = 19.3;
        bodyfat_male[6][8] = 19.8;
        bodyfat_male[6][9] = 20.4;
        bodyfat_male[6][10] = 21;
        bodyfat_male[6][11] = 21.5;
        bodyfat_male[6][12] = 22.1;
        bodyfat_male[6][13] = 22.7;
        bodyfat_male[6][14] = 23.2;
        bodyfat_male[6][15] = 23.8;
        bodyfat_male[6][16] = 24.3;
        bodyfat_male[6][17] = 24.9;
        bodyfat_male[6][18] = 25.4;
        bodyfat_male[6][19] = 26;
        bodyfat_male[6][20] = 26.5;
        bodyfat_male[6][21] = 27.1;
        bodyfat_male[6][22] = 31.3;
        bodyfat_male[6][23] = 35.5;
        bodyfat_male[6][24] = 39.7;
        bodyfat_male[6][25] = 43.9;
        bodyfat_male[6][26] = 48.2;
        bodyfat_male[6][27] = 52.4;
        bodyfat_male[6][28] = 56.6;
        bodyfat_male[6][29] = 60.8;

        // Row 7 covers ages 70 to 100, the widest band. Its middle columns run from 18 to 28.1,
        // and its last column is 60.9.
        bodyfat_male[7][0] = 6.8;
        bodyfat_male[7][1] = 10.5;
        bodyfat_male[7][2] = 14.3;
        bodyfat_male[7][3] = 18;
        bodyfat_male[7][4] = 18.6;
        bodyfat_male[7][5] = 19.1;
        bodyfat_male[7][6] = 19.7;
        bodyfat_male[7][7] = 20.3;
        bodyfat_male[7][8] = 20.8;
        bodyfat_male[7][9] = 21.4;
        bodyfat_male[7][10] = 22;
        bodyfat_male[7][11] = 22.5;
        bodyfat_male[7][12] = 23.1;
        bodyfat_male[7][13] = 23.7;
        bodyfat_male[7][14] = 24.2;
        bodyfat_male[7][15] = 24.8;
        bodyfat_male[7][16] = 25.3;
        bodyfat_male[7][17] = 25.9;
        bodyfat_male[7][18] = 26.4;
        bodyfat_male[7][19] = 27;
        bodyfat_male[7][20] = 27.5;
        bodyfat_male[7][21] = 28.1;
        bodyfat_male[7][22] = 32.2;
        bodyfat_male[7][23] = 36.3;
        bodyfat_male[7][24] = 40.4;
        bodyfat_male[7][25] = 44.5;
        bodyfat_male[7][26] = 48.6;
        bodyfat_male[7][27] = 52.7;
        bodyfat_male[7][28] = 56.8;
        bodyfat_male[7][29] = 60.9;
    }

    /**
     * Female rows follow the same step shape as the male rows but start higher. As noted at the
     * field, rows 0 to 2 match male rows 5 to 7 exactly.
     */
    private void initBodyfatFemaleData() {
        bodyfat_female[0][0] = 6.3;
        bodyfat_female[0][1] = 9.5;
        bodyfat_female[0][2] = 12.8;
        bodyfat_female[0][3] = 16;
        bodyfat_female[0][4] = 16.6;
        bodyfat_female[0][5] = 17.1;
        bodyfat_female[0][6] = 17.7;
        bodyfat_female[0][7] = 18.3;
        bodyfat_female[0][8] = 18.8;
        bodyfat_female[0][9] = 19.4;
        bodyfat_female[0][10] = 20;
        bodyfat_female[0][11] = 20.5;
        bodyfat_female[0][12] = 21.1;
        bodyfat_female[0][13] = 21.7;
        bodyfat_female[0][14] = 22.2;
        bodyfat_female[0][15] = 22.8;
        bodyfat_female[0][16] = 23.3;
        bodyfat_female[0][17] = 23.9;
        bodyfat_female[0][18] = 24.4;
        bodyfat_female[0][19] = 25;
        bodyfat_female[0][20] = 25.5;
        bodyfat_female[0][21] = 26.1;
        bodyfat_female[0][22] = 30.4;
        bodyfat_female[0][23] = 34.7;
        bodyfat_female[0][24] = 39.1;
        bodyfat_female[0][25] = 43.4;
        bodyfat_female[0][26] = 47.7;
        bodyfat_female[0][27] = 52;
        bodyfat_female[0][28] = 56.4;
        bodyfat_female[0][29] = 60.7;

        bodyfat_female[1][0] = 6.5;
        bodyfat_female[1][1] = 10;
        bodyfat_female[1][2] = 13.5;
        bodyfat_female[1][3] = 17;
        bodyfat_female[1][4] = 17.6;
        bodyfat_female[1][5] = 18.1;
        bodyfat_female[1][6] = 18.7;
        bodyfat_female[1][7] = 19.3;
        bodyfat_female[1][8] = 19.8;
        bodyfat_female[1][9] = 20.4;
        bodyfat_female[1][10] = 21;
        bodyfat_female[1][11] = 21.5;
        bodyfat_female[1][12] = 22.1;
        bodyfat_female[1][13] = 22.7;
        bodyfat_female[1][14] = 23.2;
        bodyfat_female[1][15] = 23.8;
        bodyfat_female[1][16] = 24.3;
        bodyfat_female[1][17] = 24.9;
        bodyfat_female[1][18] = 25.4;
        bodyfat_female[1][19] = 26;
        bodyfat_female[1][20] = 26.5;
        bodyfat_female[1][21] = 27.1;
        bodyfat_female[1][22] = 31.3;
        bodyfat_female[1][23] = 35.5;
        bodyfat_female[1][24] = 39.7;
        bodyfat_female[1][25] = 43.9;
        bodyfat_female[1][26] = 48.2;
        bodyfat_female[1][27] = 52.4;
        bodyfat_female[1][28] = 56.6;
        bodyfat_female[1][29] = 60.8;

        bodyfat_female[2][0] = 6.8;
        bodyfat_female[2][1] = 10.5;
        bodyfat_female[2][2] = 14.3;
        bodyfat_female[2][3] = 18;
        bodyfat_female[2][4] = 18.6;
        bodyfat_female[2][5] = 19.1;
        bodyfat_female[2][6] = 19.7;
        bodyfat_female[2][7] = 20.3;
        bodyfat_female[2][8] = 20.8;
        bodyfat_female[2][9] = 21.4;
        bodyfat_female[2][10] = 22;
        bodyfat_female[2][11] = 22.5;
        bodyfat_female[2][12] = 23.1;
        bodyfat_female[2][13] = 23.7;
        bodyfat_female[2][14] = 24.2;
        bodyfat_female[2][15] = 24.8;
        bodyfat_female[2][16] = 25.3;
        bodyfat_female[2][17] = 25.9;
        bodyfat_female[2][18] = 26.4;
        bodyfat_female[2][19] = 27;
        bodyfat_female[2][20] = 27.5;
        bodyfat_female[2][21] = 28.1;
        bodyfat_female[2][22] = 32.2;
        bodyfat_female[2][23] = 36.3;
        bodyfat_female[2][24] = 40.4;
        bodyfat_female[2][25] = 44.5;
        bodyfat_female[2][26] = 48.6;
        bodyfat_female[2][27] = 52.7;
        bodyfat_female[2][28] = 56.8;
        bodyfat_female[2][29] = 60.9;

        // Row 3 (ages 30 to 39) is the first female row with no male counterpart, since no male
        // row reaches 19 at column 3. Columns 0 to 3 are the whole numbers 7, 11, 15 and 19, and
        // column 12 is 24.1.
        bodyfat_female[3][0] = 7;
        bodyfat_female[3][1] = 11;
        bodyfat_female[3][2] = 15;
        bodyfat_female[3][3] = 19;
        bodyfat_female[3][4] = 19.6;
        bodyfat_female[3][5] = 20.1;
        bodyfat_female[3][6] = 20.7;
        bodyfat_female[3][7] = 21.3;
        bodyfat_female[3][8] = 21.8;
        bodyfat_female[3][9] = 22.4;
        bodyfat_female[3][10] = 23;
        bodyfat_female[3][11] = 23.5;
        bodyfat_female[3][12] = 24.1;
        bodyfat_female[3][13] = 24.7;
        bodyfat_female[3][14] = 25.2;
        bodyfat_female[3][15] = 25.8;
        bodyfat_female[3][16] = 26.3;
        bodyfat_female[3][17] = 26.9;
        bodyfat_female[3][18] = 27.4;
        bodyfat_female[3][19] = 28;
        bodyfat_female[3][20] = 28.5;
        bodyfat_female[3][21] = 29.1;
        bodyfat_female[3][22] = 33.1;
        bodyfat_female[3][23] = 37.1;
        bodyfat_female[3][24] = 41.1;
        bodyfat_female[3][25] = 45.1;
        bodyfat_female[3][26] = 49;
        bodyfat_female[3][27] = 53;
        bodyfat_female[3][28] = 57;
        bodyfat_female[3][29] = 61;

        bodyfat_female[4][0] = 7.3;
        bodyfat_female[4][1] = 11.5;
        bodyfat_female[4][2] = 15.8;
        bodyfat_female[4][3] = 20;
        bodyfat_female[4][4] = 20.6;
        bodyfat_female[4][5] = 21.1;
        bodyfat_female[4][6] = 21.7;
        bodyfat_female[4][7] = 22.3;
        bodyfat_female[4][8] = 22.8;
        bodyfat_female[4][9] = 23.4;
        bodyfat_female[4][10] = 24;
        bodyfat_female[4][11] = 24.5;
        bodyfat_female[4][12] = 25.1;
        bodyfat_female[4][13] = 25.7;
        bodyfat_female[4][14] = 26.2;
        bodyfat_female[4][15] = 26.8;
        bodyfat_female[4][16] = 27.3;
        bodyfat_female[4][17] = 27.9;
        bodyfat_female[4][18] = 28.4;
        bodyfat_female[4][19] = 29;
        bodyfat_female[4][20] = 29.5;
        bodyfat_female[4][21] = 30.1;
        bodyfat_female[4][22] = 34;
        bodyfat_female[4][23] = 37.9;
        bodyfat_female[4][24] = 41.7;
        bodyfat_female[4][25] = 45.6;
        bodyfat_female[4][26] = 49.5;
        bodyfat_female[4][27] = 53.4;
        bodyfat_female[4][28] = 57.2;
        bodyfat_female[4][29] = 61.1;

        // Row 5 (ages 50 to 59) gives limits of 21, 26.1 and 31.1 at columns 3, 12 and 21.
        bodyfat_female[5][0] = 7.5;
        bodyfat_female[5][1] = 12;
        bodyfat_female[5][2] = 16.5;
        bodyfat_female[5][3] = 21;
        bodyfat_female[5][4] = 21.6;
        bodyfat_female[5][5] = 22.1;
        bodyfat_female[5][6] = 22.7;
        bodyfat_female[5][7] = 23.3;
        bodyfat_female[5][8] = 23.8;
        bodyfat_female[5][9] = 24.4;
        bodyfat_female[5][10] = 25;
        bodyfat_female[5][11] = 25.5;
        bodyfat_female[5][12] = 26.1;
        bodyfat_female[5][13] = 26.7;
        bodyfat_female[5][14] = 27.2;
        bodyfat_female[5][15] = 27.8;
        bodyfat_female[5][16] = 28.3;
        bodyfat_female[5][17] = 28.9;
        bodyfat_female[5][18] = 29.4;
        bodyfat_female[5][19] = 30;
        bodyfat_female[5][20] = 30.5;
        bodyfat_female[5][21] = 31.1;
        bodyfat_female[5][22] = 34.9;
        bodyfat_female[5][23] = 38.6;
        bodyfat_female[5][24] = 42.4;
        bodyfat_female[5][25] = 46.2;
        bodyfat_female[5][26] = 49.9;
        bodyfat_female[5][27] = 53.7;
        bodyfat_female[5][28] = 57.5;
        bodyfat_female[5][29] = 61.2;

        bodyfat_female[6][0] = 7.8;
        bodyfat_female[6][1] = 12.5;
        bodyfat_female[6][2] = 17.3;
        bodyfat_female[6][3] = 22;
        bodyfat_female[6][4] = 22.6;
        bodyfat_female[6][5] = 23.1;
        bodyfat_female[6][6] = 23.7;
        bodyfat_female[6][7] = 24.3;
        bodyfat_female[6][8] = 24.8;
        bodyfat_female[6][9] = 25.4;
        bodyfat_female[6][10] = 26;
        bodyfat_female[6][11] = 26.5;
        bodyfat_female[6][12] = 27.1;
        bodyfat_female[6][13] = 27.7;
        bodyfat_female[6][14] = 28.2;
        bodyfat_female[6][15] = 28.8;
        bodyfat_female[6][16] = 29.3;
        bodyfat_female[6][17] = 29.9;
        bodyfat_female[6][18] = 30.4;
        bodyfat_female[6][19] = 31;
        bodyfat_female[6][20] = 31.5;
        bodyfat_female[6][21] = 32.1;
        bodyfat_female[6][22] = 35.8;
        bodyfat_female[6][23] = 39.4;
        bodyfat_female[6][24] = 43.1;
        bodyfat_female[6][25] = 46.7;
        bodyfat_female[6][26] = 50.4;
        bodyfat_female[6][27] = 54;
        bodyfat_female[6][28] = 57.7;
        bodyfat_female[6][29] = 61.3;

        // Row 7 (ages 70 to 100) has the highest lower limits of any body-fat row: 23 at column 3
        // and 33.1 at column 21.
        bodyfat_female[7][0] = 8;
        bodyfat_female[7][1] = 13;
        bodyfat_female[7][2] = 18;
        bodyfat_female[7][3] = 23;
        bodyfat_female[7][4] = 23.6;
        bodyfat_female[7][5] = 24.1;
        bodyfat_female[7][6] = 24.7;
        bodyfat_female[7][7] = 25.3;
        bodyfat_female[7][8] = 25.8;
        bodyfat_female[7][9] = 26.4;
        bodyfat_female[7][10] = 27;
        bodyfat_female[7][11] = 27.5;
        bodyfat_female[7][12] = 28.1;
        bodyfat_female[7][13] = 28.7;
        bodyfat_female[7][14] = 29.2;
        bodyfat_female[7][15] = 29.8;
        bodyfat_female[7][16] = 30.3;
        bodyfat_female[7][17] = 30.9;
        bodyfat_female[7][18] = 31.4;
        bodyfat_female[7][19] = 32;
        bodyfat_female[7][20] = 32.5;
        bodyfat_female[7][21] = 33.1;
        bodyfat_female[7][22] = 36.6;
        bodyfat_female[7][23] = 40.2;
        bodyfat_female[7][24] = 43.7;
        bodyfat_female[7][25] = 47.3;
        bodyfat_female[7][26] = 50.8;
        bodyfat_female[7][27] = 54.4;
        bodyfat_female[7][28] = 57.9;
        bodyfat_female[7][29] = 61.5;
    }

    /**
     * In most muscle rows, columns 0 to 6 climb by about 1.3 per column, the middle columns climb
     * more slowly up to column 20, and columns 20 to 29 climb by about 1.3 again.
     * getMuscleRangeForInfo reads columns 6 and 20, which for row 0 are 44 and 57.1.
     */
    private void initMuscleMaleData() {
        muscle_male[0][0] = 36.3;
        muscle_male[0][1] = 36.7;
        muscle_male[0][2] = 38.9;
        muscle_male[0][3] = 40.1;
        muscle_male[0][4] = 41.4;
        muscle_male[0][5] = 42.7;
        muscle_male[0][6] = 44;
        muscle_male[0][7]= 44.9;
        muscle_male[0][8] = 45.9;
        muscle_male[0][9] = 46.8;
        muscle_male[0][10] = 47.7;
        muscle_male[0][11] = 48.7;
        muscle_male[0][12] = 49.61;
        muscle_male[0][13] = 50.6;
        muscle_male[0][14] = 51.5;
        muscle_male[0][15] = 52.4;
        muscle_male[0][16] = 53.4;
        muscle_male[0][17] = 54.3;
        muscle_male[0][18] = 55.2;
        muscle_male[0][19] = 56.2;
        muscle_male[0][20] = 57.1;
        muscle_male[0][21] = 58.4;
        muscle_male[0][22] = 59.7;
        muscle_male[0][23] = 61;
        muscle_male[0][24] = 62.3;
        muscle_male[0][25] = 63.6;
        muscle_male[0][26] = 64.8;
        muscle_male[0][27] = 66.1;
        muscle_male[0][28] = 67.4;
        muscle_male[0][29] = 68.7;

        // Row 1 (ages 15 to 19) starts 1 lower than row 0 at column 0 (35.3 against 36.3). Its
        // columns 6 and 20 give 43 and 56.1.
        muscle_male[1][0] = 35.3;
        muscle_male[1][1] = 36.6;
        muscle_male[1][2] = 37.9;
        muscle_male[1][3] = 39.1;
        muscle_male[1][4] = 40.4;
        muscle_male[1][5] = 41.7;
        muscle_male[1][6] = 43;
        muscle_male[1][7] = 43.9;
        muscle_male[1][8] = 44.9;
        muscle_male[1][9] = 45.8;
        muscle_male[1][10] = 46.7;
        muscle_male[1][11] = 47.7;
        muscle_male[1][12] = 48.61;
        muscle_male[1][13] = 49.6;
        muscle_male[1][14] = 50.5;
        muscle_male[1][15] = 51.4;
        muscle_male[1][16] = 52.4;
        muscle_male[1][17] = 53.3;
        muscle_male[1][18] = 54.2;
        muscle_male[1][19] = 55.2;
        muscle_male[1][20] = 56.1;
        muscle_male[1][21] = 57.4;
        muscle_male[1][22] = 58.7;
        muscle_male[1][23] = 60;
        muscle_male[1][24] = 61.3;
        muscle_male[1][25] = 61.6;
        muscle_male[1][26] = 63.8;
        muscle_male[1][27] = 65.1;
        muscle_male[1][28] = 66.4;
        muscle_male[1][29] = 67.7;

        // Row 2 (ages 20 to 29) gives a 25-year-old male muscle limits of 42 and 54.1 from columns
        // 6 and 20.
        muscle_male[2][0] = 34.3;
        muscle_male[2][1] = 35.6;
        muscle_male[2][2] = 36.9;
        muscle_male[2][3] = 38.1;
        muscle_male[2][4] = 39.4;
        muscle_male[2][5] = 40.7;
        muscle_male[2][6] = 42;
        muscle_male[2][7] = 42.9;
        muscle_male[2][8] = 43.7;
        muscle_male[2][9] = 44.6;
        muscle_male[2][10] = 45.5;
        muscle_male[2][11] = 46.3;
        muscle_male[2][12] = 47.2;
        muscle_male[2][13] = 48.1;
        muscle_male[2][14] = 48.9;
        muscle_male[2][15] = 49.8;
        muscle_male[2][16] = 50.6;
        muscle_male[2][17] = 51.5;
        muscle_male[2][18] = 52.4;
        muscle_male[2][19] = 53.2;
        muscle_male[2][20] = 54.1;
        muscle_male[2][21] = 55.3;
        muscle_male[2][22] = 56.5;
        muscle_male[2][23] = 57.7;
        muscle_male[2][24] = 58.9;
        muscle_male[2][25] = 60.1;
        muscle_male[2][26] = 61.2;
        muscle_male[2][27] = 62.4;
        muscle_male[2][28] = 63.6;
        muscle_male[2][29] = 64.8;

        muscle_male[3][0] = 33.3;
        muscle_male[3][1] = 34.6;
        muscle_male[3][2] = 35.9;
        muscle_male[3][3] = 37.1;
        muscle_male[3][4] = 38.4;
        muscle_male[3][5] = 39.7;
        muscle_male[3][6] = 41;
        muscle_male[3][7] = 41.8;
        muscle_male[3][8] = 42.6;
        muscle_male[3][9] = 43.4;
        muscle_male[3][10] = 44.2;
        muscle_male[3][11] = 45;
        muscle_male[3][12] = 45.7;
        muscle_male[3][13] = 46.6;
        muscle_male[3][14] = 47.3;
        muscle_male[3][15] = 48.1;
        muscle_male[3][16] = 48.9;
        muscle_male[3][17] = 49.7;
        muscle_male[3][18] = 50.5;
        muscle_male[3][19] = 51.3;
        muscle_male[3][20] = 52.1;
        muscle_male[3][21] = 53.2;
        muscle_male[3][22] = 54.3;
        muscle_male[3][23] = 55.4;
        muscle_male[3][24] = 56.5;
        muscle_male[3][25] = 57.6;
        muscle_male[3][26] = 58.6;
        muscle_male[3][27] = 59.7;
        muscle_male[3][28] = 60.8;
        muscle_male[3][29] = 61.9;

        muscle_male[4][0] = 32.3;
        muscle_male[4][1] = 33.6;
        muscle_male[4][2] = 34.9;
        muscle_male[4][3] = 36.1;
        muscle_male[4][4] = 37.4;
        muscle_male[4][5] = 38.7;
        muscle_male[4][6] = 40;
        muscle_male[4][7] = 40.7;
        muscle_male[4][8] = 41.4;
        muscle_male[4][9] = 42.2;
        muscle_male[4][10] = 42.9;
        muscle_male[4][11] = 43.6;
        muscle_male[4][12] = 44.3;
        muscle_male[4][13] = 45.1;
        muscle_male[4][14] = 45.8;
        muscle_male[4][15] = 46.5;
        muscle_male[4][16] = 47.2;
        muscle_male[4][17] = 47.9;
        muscle_male[4][18] = 48.7;
        muscle_male[4][19] = 49.4;
        muscle_male[4][20] = 50.1;
        muscle_male[4][21] = 51;
        muscle_male[4][22] = 51.9;
        muscle_male[4][23] = 52.8;
        muscle_male[4][24] = 53.7;
        muscle_male[4][25] = 54.6;
        muscle_male[4][26] = 55.4;
        muscle_male[4][27] = 56.3;
        muscle_male[4][28] = 57.2;
        muscle_male[4][29] = 58.1;

        // From row 4 on, the middle columns rise more slowly, about 0.65 per column in this row.
        // The span between the two limits therefore narrows with age: 39 to 48.1 here, against 44
        // to 57.1 in row 0.
        muscle_male[5][0] = 31.3;
        muscle_male[5][1] = 32.6;
        muscle_male[5][2] = 33.9;
        muscle_male[5][3] = 35.1;
        muscle_male[5][4] = 36.4;
        muscle_male[5][5] = 37.7;
        muscle_male[5][6] = 39;
        muscle_male[5][7] = 39.7;
        muscle_male[5][8] = 40.3;
        muscle_male[5][9] = 41;
        muscle_male[5][10] = 41.6;
        muscle_male[5][11] = 42.3;
        muscle_male[5][12] = 42.9;
        muscle_male[5][13] = 43.6;
        muscle_male[5][14] = 44.2;
        muscle_male[5][15] = 44.9;
        muscle_male[5][16] = 45.5;
        muscle_male[5][17] = 46.2;
        muscle_male[5][18] = 46.8;
        muscle_male[5][19] = 47.5;
        muscle_male[5][20] = 48.1;
        muscle_male[5][21] = 48.9;
        muscle_male[5][22] = 49.7;
        muscle_male[5][23] = 50.5;
        muscle_male[5][24] = 51.3;
        muscle_male[5][25] = 52.1;
        muscle_male[5][26] = 52.8;
        muscle_male[5][27] = 53.6;
        muscle_male[5][28] = 54.4;
        muscle_male[5][29] = 55.2;

        muscle_male[6][0] = 30.3;
        muscle_male[6][1] = 31.6;
        muscle_male[6][2] = 32.9;
        muscle_male[6][3] = 34.1;
        muscle_male[6][4] = 35.4;
        muscle_male[6][5] = 36.7;
        muscle_male[6][6] = 38;
        muscle_male[6][7] = 38.7;
        muscle_male[6][8] = 39.3;
        muscle_male[6][9] = 40;
        muscle_male[6][10] = 40.6;
        muscle_male[6][11] = 41.3;
        muscle_male[6][12] = 41.9;
        muscle_male[6][13] = 42.6;
        muscle_male[6][14] = 43.2;
        muscle_male[6][15] = 43.9;
        muscle_male[6][16] = 44.5;
        muscle_male[6][18] = 45.2;
        muscle_male[6][17] = 45.8;
        muscle_male[6][19] = 46.5;
        muscle_male[6][20] = 47.1;
        muscle_male[6][21] = 47.9;
        muscle_male[6][22] = 48.7;
        muscle_male[6][23] = 49.5;
        muscle_male[6][24] = 50.3;
        muscle_male[6][25] = 51.1;
        muscle_male[6][26] = 51.8;
        muscle_male[6][27] = 52.6;
        muscle_male[6][28] = 53.4;
        muscle_male[6][29] = 54.2;

        muscle_male[7][0] = 29.3;
        muscle_male[7][1] = 30.6;
        muscle_male[7][2] = 31.9;
        muscle_male[7][3] = 33.1;
        muscle_male[7][4] = 34.4;
        muscle_male[7][5] = 35.7;
        muscle_male[7][6] = 37;
        muscle_male[7][7] = 37.7;
        muscle_male[7][8] = 38.3;
        muscle_male[7][9] = 39;
        muscle_male[7][10] = 39.6;
        muscle_male[7][11] = 40.3;
        muscle_male[7][12] = 40.9;
        muscle_male[7][13] = 41.6;
        muscle_male[7][14] = 42.2;
        muscle_male[7][15] = 42.9;
        muscle_male[7][16] = 43.5;
        muscle_male[7][18] = 44.2;
        muscle_male[7][17] = 44.8;
        muscle_male[7][19] = 45.5;
        muscle_male[7][20] = 46.1;
        muscle_male[7][21] = 46.9;
        muscle_male[7][22] = 47.7;
        muscle_male[7][23] = 48.5;
        muscle_male[7][24] = 49.3;
        muscle_male[7][25] = 50.1;
        muscle_male[7][26] = 50.8;
        muscle_male[7][27] = 51.6;
        muscle_male[7][28] = 52.4;
        muscle_male[7][29] = 53.2;
    }

    /**
     * Female muscle row 0 climbs about 1.15 per column through column 6 and then about 0.5 per
     * column up to column 20. getMuscleRangeForInfo reads 36 and 43.1 from this row.
     */
    private void initMuscleFemaleData() {
        muscle_female[0][0] = 29.1;
        muscle_female[0][1] = 30.3;
        muscle_female[0][2] = 31.4;
        muscle_female[0][3] = 32.6;
        muscle_female[0][4] = 33.7;
        muscle_female[0][5] = 34.9;
        muscle_female[0][6] = 36;
        muscle_female[0][7] = 36.5;
        muscle_female[0][8] = 37;
        muscle_female[0][9] = 37.5;
        muscle_female[0][10] = 38;
        muscle_female[0][11] = 38.5;
        muscle_female[0][12] = 39;
        muscle_female[0][13] = 39.6;
        muscle_female[0][14] = 40.1;
        muscle_female[0][15] = 40.6;
        muscle_female[0][16] = 41.1;
        muscle_female[0][17] = 41.6;
        muscle_female[0][18] = 42.1;
        muscle_female[0][19] = 42.6;
        muscle_female[0][20] = 43.1;
        muscle_female[0][21] = 44;
        muscle_female[0][22] = 44.9;
        muscle_female[0][23] = 45.8;
        muscle_female[0][24] = 46.7;
        muscle_female[0][25] = 47.6;
        muscle_female[0][26] = 48.4;
        muscle_female[0][27] = 49.3;
        muscle_female[0][28] = 50.2;
        muscle_female[0][29] = 51.1;

        muscle_female[1][0] = 28.1;
        muscle_female[1][1] = 29.3;
        muscle_female[1][2] = 30.4;
        muscle_female[1][3] = 31.6;
        muscle_female[1][4] = 32.7;
        muscle_female[1][5] = 33.9;
        muscle_female[1][6] = 35;
        muscle_female[1][7] = 35.5;
        muscle_female[1][8] = 35.9;
        muscle_female[1][9] = 36.3;
        muscle_female[1][10] = 36.7;
        muscle_female[1][11] = 37.2;
        muscle_female[1][12] = 37.6;
        muscle_female[1][13] = 38.1;
        muscle_female[1][14] = 38.5;
        muscle_female[1][15] = 38.9;
        muscle_female[1][16] = 39.4;
        muscle_female[1][17] = 39.8;
        muscle_female[1][18] = 40.2;
        muscle_female[1][19] = 40.7;
        muscle_female[1][20] = 41.1;
        muscle_female[1][21] = 41.7;
        muscle_female[1][22] = 42.3;
        muscle_female[1][23] = 42.9;
        muscle_female[1][24] = 43.5;
        muscle_female[1][25] = 44.1;
        muscle_female[1][26] = 44.6;
        muscle_female[1][27] = 45.2;
        muscle_female[1][28] = 45.8;
        muscle_female[1][29] = 46.4;

        // Row 2 (ages 20 to 29) holds 34 and 39.1 in columns 6 and 20, so those are the muscle
        // limits of a 25-year-old woman.
        muscle_female[2][0] = 27.1;
        muscle_female[2][1] = 28.3;
        muscle_female[2][2] = 29.4;
        muscle_female[2][3] = 30.6;
        muscle_female[2][4] = 31.7;
        muscle_female[2][5] = 32.9;
        muscle_female[2][6] = 34;
        muscle_female[2][7] = 34.4;
        muscle_female[2][8] = 34.7;
        muscle_female[2][9] = 35.1;
        muscle_female[2][10] = 35.5;
        muscle_female[2][11] = 35.8;
        muscle_female[2][12] = 36.2;
        muscle_female[2][13] = 36.6;
        muscle_female[2][14] = 36.9;
        muscle_female[2][15] = 37.3;
        muscle_female[2][16] = 37.6;
        muscle_female[2][17] = 38;
        muscle_female[2][18] = 38.4;
        muscle_female[2][19] = 38.7;
        muscle_female[2][20] = 39.1;
        muscle_female[2][21] = 39.5;
        muscle_female[2][22] = 39.9;
        muscle_female[2][23] = 40.3;
        muscle_female[2][24] = 40.7;
        muscle_female[2][25] = 41.1;
        muscle_female[2][26] = 41.4;
        muscle_female[2][27] = 41.8;
        muscle_female[2][28] = 42.2;
        muscle_female[2][29] = 42.6;

        // Rows 3 to 7 use whole numbers, each 1 apart, in columns 0 to 6. Their upper columns
        // flatten: columns 21 to 29 here add only about 0.2 per step, from 38.3 to 39.8.
        muscle_female[3][0] = 26;
        muscle_female[3][1] = 27;
        muscle_female[3][2] = 28;
        muscle_female[3][3] = 29;
        muscle_female[3][4] = 30;
        muscle_female[3][5] = 31;
        muscle_female[3][6] = 32;
        muscle_female[3][7] = 32.4;
        muscle_female[3][8] = 32.9;
        muscle_female[3][9] = 33.3;
        muscle_female[3][10] = 33.7;
        muscle_female[3][11] = 34.2;
        muscle_female[3][12] = 34.6;
        muscle_female[3][13] = 35.1;
        muscle_female[3][14] = 35.5;
        muscle_female[3][15] = 35.9;
        muscle_female[3][16] = 36.4;
        muscle_female[3][17] = 36.8;
        muscle_female[3][18] = 37.2;
        muscle_female[3][19] = 37.7;
        muscle_female[3][20] = 38.1;
        muscle_female[3][21] = 38.3;
        muscle_female[3][22] = 38.5;
        muscle_female[3][23] = 38.7;
        muscle_female[3][24] = 38.9;
        muscle_female[3][25] = 39.1;
        muscle_female[3][26] = 39.2;
        muscle_female[3][27] = 39.4;
        muscle_female[3][28] = 39.6;
        muscle_female[3][29] = 39.8;

        muscle_female[4][0] = 24;
        muscle_female[4][1] = 25;
        muscle_female[4][2] = 26;
        muscle_female[4][3] = 27;
        muscle_female[4][4] = 28;
        muscle_female[4][5] = 29;
        muscle_female[4][6] = 30;
        muscle_female[4][7] = 30.4;
        muscle_female[4][8] = 30.9;
        muscle_female[4][9] = 31.3;
        muscle_female[4][10] = 31.7;
        muscle_female[4][11] = 32.2;
        muscle_female[4][12] = 32.6;
        muscle_female[4][13] = 33.1;
        muscle_female[4][14] = 33.5;
        muscle_female[4][15] = 33.9;
        muscle_female[4][16] = 34.4;
        muscle_female[4][17] = 34.8;
        muscle_female[4][18] = 35.2;
        muscle_female[4][19] = 35.7;
        muscle_female[4][20] = 36.1;
        muscle_female[4][21] = 36.3;
        muscle_female[4][22] = 36.5;
        muscle_female[4][23] = 36.7;
        muscle_female[4][24] = 36.9;
        muscle_female[4][25] = 37.1;
        muscle_female[4][26] = 37.2;
        muscle_female[4][27] = 37.4;
        muscle_female[4][28] = 37.6;
        muscle_female[4][29] = 37.8;

        muscle_female[5][0] = 23;
        muscle_female[5][1] = 24;
        muscle_female[5][2] = 25;
        muscle_female[5][3] = 26;
        muscle_female[5][4] = 27;
        muscle_female[5][5] = 28;
        muscle_female[5][6] = 29;
        muscle_female[5][7] = 29.4;
        muscle_female[5][8] = 29.7;
        muscle_female[5][9] = 30.1;
        muscle_female[5][10] = 30.5;
        muscle_female[5][11] = 30.8;
        muscle_female[5][12] = 31.2;
        muscle_female[5][13] = 31.6;
        muscle_female[5][14] = 31.9;
        muscle_female[5][15] = 32.3;
        muscle_female[5][16] = 32.6;
        muscle_female[5][17] = 33;
        muscle_female[5][18] = 33.4;
        muscle_female[5][19] = 33.7;
        muscle_female[5][20] = 34.1;
        muscle_female[5][21] = 34.3;
        muscle_female[5][22] = 34.5;
        muscle_female[5][23] = 34.7;
        muscle_female[5][24] = 34.9;
        muscle_female[5][25] = 35.1;
        muscle_female[5][26] = 35.2;
        muscle_female[5][27] = 35.4;
        muscle_female[5][28] = 35.6;
        muscle_female[5][29] = 35.8;

        muscle_female[6][0] = 22;
        muscle_female[6][1] = 23;
        muscle_female[6][2] = 24;
        muscle_female[6][3] = 25;
        muscle_female[6][4] = 26;
        muscle_female[6][5] = 27;
        muscle_female[6][6] = 28;
        muscle_female[6][7] = 28.4;
        muscle_female[6][8] = 28.7;
        muscle_female[6][9] = 29.1;
        muscle_female[6][10] = 29.5;
        muscle_female[6][11] = 29.8;
        muscle_female[6][12] = 30.2;
        muscle_female[6][13] = 30.6;
        muscle_female[6][14] = 30.9;
        muscle_female[6][15] = 31.3;
        muscle_female[6][16] = 31.6;
        muscle_female[6][17] = 32;
        muscle_female[6][18] = 32.4;
        muscle_female[6][19] = 32.7;
        muscle_female[6][20] = 33.1;
        muscle_female[6][21] = 33.3;
        muscle_female[6][22] = 33.5;
        muscle_female[6][23] = 33.7;
        muscle_female[6][24] = 33.9;
        muscle_female[6][25] = 34.1;
        muscle_female[6][26] = 34.2;
        muscle_female[6][27] = 34.4;
        muscle_female[6][28] = 34.6;
        muscle_female[6][29] = 34.8;

        // Row 7 (ages 70 to 100) gives a woman muscle limits of 27 and 32.1, the lowest in the
        // table.
        muscle_female[7][0] = 21;
        muscle_female[7][1] = 22;
        muscle_female[7][2] = 23;
        muscle_female[7][3] = 24;
        muscle_female[7][4] = 25;
        muscle_female[7][5] = 26;
        muscle_female[7][6] = 27;
        muscle_female[7][7] = 27.4;
        muscle_female[7][8] = 27.7;
        muscle_female[7][9] = 28.1;
        muscle_female[7][10] = 28.5;
        muscle_female[7][11] = 28.8;
        muscle_female[7][12] = 29.2;
        muscle_female[7][13] = 29.6;
        muscle_female[7][14] = 29.9;
        muscle_female[7][15] = 30.3;
        muscle_female[7][16] = 30.6;
        muscle_female[7][17] = 31;
        muscle_female[7][18] = 31.4;
        muscle_female[7][19] = 31.7;
        muscle_female[7][20] = 32.1;
        muscle_female[7][21] = 32.3;
        muscle_female[7][22] = 32.5;
        muscle_female[7][23] = 32.7;
        muscle_female[7][24] = 32.9;
        muscle_female[7][25] = 33.1;
        muscle_female[7][26] = 33.2;
        muscle_female[7][27] = 33.4;
        muscle_female[7][28] = 33.6;
        muscle_female[7][29] = 33.8;
    }

    /**
     * BMI rows rise by roughly 0.4 to 0.6 per column through the middle. getBMIRangeForInfo takes
     * columns 3, 12 and 21 as limits, which for a 10-year-old boy (row 0) are 14.9, 18.5 and 21.4.
     */
    private void initBmiMaleData() {
        bmi_male[0][0] = 13.3;
        bmi_male[0][1] = 13.9;
        bmi_male[0][2] = 14.4;
        bmi_male[0][3] = 14.9;
        bmi_male[0][4] = 15.3;
        bmi_male[0][5] = 15.7;
        bmi_male[0][6] = 16.1;
        bmi_male[0][7] = 16.5;
        bmi_male[0][8] = 16.9;
        bmi_male[0][9] = 17.3;
        bmi_male[0][10] = 17.7;
        bmi_male[0][11] = 18.1;
        bmi_male[0][12] = 18.5;
        bmi_male[0][13] = 18.8;
        bmi_male[0][14] = 19.1;
        bmi_male[0][15] = 19.5;
        bmi_male[0][16] = 19.8;
        bmi_male[0][17] = 20.1;
        bmi_male[0][18] = 20.4;
        bmi_male[0][19] = 20.8;
        bmi_male[0][20] = 21.1;
        bmi_male[0][21] = 21.4;
        bmi_male[0][22] = 21.9;
        bmi_male[0][23] = 22.4;
        bmi_male[0][24] = 23;
        bmi_male[0][25] = 23.5;
        bmi_male[0][26] = 24;
        bmi_male[0][27] = 24.5;
        bmi_male[0][28] = 25.1;
        bmi_male[0][29] = 25.6;

        bmi_male[1][0] = 13.7;
        bmi_male[1][1] = 14.2;
        bmi_male[1][2] = 14.8;
        bmi_male[1][3] = 15.3;
        bmi_male[1][4] = 15.7;
        bmi_male[1][5] = 16.2;
        bmi_male[1][6] = 16.6;
        bmi_male[1][7] = 17;
        bmi_male[1][8] = 17.5;
        bmi_male[1][9] = 17.9;
        bmi_male[1][10] = 18.3;
        bmi_male[1][11] = 18.8;
        bmi_male[1][12] = 19.2;
        bmi_male[1][13] = 19.6;
        bmi_male[1][14] = 19.9;
        bmi_male[1][15] = 20.3;
        bmi_male[1][16] = 20.7;
        bmi_male[1][17] = 21;
        bmi_male[1][18] = 21.4;
        bmi_male[1][19] = 21.8;
        bmi_male[1][20] = 22.1;
        bmi_male[1][21] = 22.5;
        bmi_male[1][22] = 23.1;
        bmi_male[1][23] = 23.7;
        bmi_male[1][24] = 24.3;
        bmi_male[1][25] = 24.9;
        bmi_male[1][26] = 25.6;
        bmi_male[1][27] = 26.2;
        bmi_male[1][28] = 26.8;
        bmi_male[1][29] = 27.4;

        bmi_male[2][0] = 14;
        bmi_male[2][1] = 14.6;
        bmi_male[2][2] = 15.2;
        bmi_male[2][3] = 15.8;
        bmi_male[2][4] = 16.3;
        bmi_male[2][5] = 16.7;
        bmi_male[2][6] = 17.2;
        bmi_male[2][7] = 17.6;
        bmi_male[2][8] = 18.1;
        bmi_male[2][9] = 18.5;
        bmi_male[2][10] = 19;
        bmi_male[2][11] = 19.4;
        bmi_male[2][12] = 19.9;
        bmi_male[2][13] = 20.3;
        bmi_male[2][14] = 20.7;
        bmi_male[2][15] = 21.1;
        bmi_male[2][16] = 21.5;
        bmi_male[2][17] = 22;
        bmi_male[2][18] = 22.4;
        bmi_male[2][19] = 22.8;
        bmi_male[2][20] = 23.2;
        bmi_male[2][21] = 23.6;
        bmi_male[2][22] = 24.3;
        bmi_male[2][23] = 25;
        bmi_male[2][24] = 25.7;
        bmi_male[2][25] = 26.4;
        bmi_male[2][26] = 27.2;
        bmi_male[2][27] = 27.9;
        bmi_male[2][28] = 28.6;
        bmi_male[2][29] = 29.3;

        // Row 3 is used at age 13. Its columns 3, 12 and 21 hold 16.4, 20.8 and 24.8.
        bmi_male[3][0] = 14.5;
        bmi_male[3][1] = 15.1;
        bmi_male[3][2] = 15.8;
        bmi_male[3][3] = 16.4;
        bmi_male[3][4] = 16.9;
        bmi_male[3][5] = 17.4;
        bmi_male[3][6] = 17.9;
        bmi_male[3][7] = 18.4;
        bmi_male[3][8] = 18.8;
        bmi_male[3][9] = 19.3;
        bmi_male[3][10] = 19.8;
        bmi_male[3][11] = 20.3;
        bmi_male[3][12] = 20.8;
        bmi_male[3][13] = 21.2;
        bmi_male[3][14] = 21.7;
        bmi_male[3][15] = 22.1;
        bmi_male[3][16] = 22.6;
        bmi_male[3][17] = 23;
        bmi_male[3][18] = 23.5;
        bmi_male[3][19] = 23.9;
        bmi_male[3][20] = 24.4;
        bmi_male[3][21] = 24.8;
        bmi_male[3][22] = 25.6;
        bmi_male[3][23] = 26.8;
        bmi_male[3][24] = 27.1;
        bmi_male[3][25] = 27.9;
        bmi_male[3][26] = 28.6;
        bmi_male[3][27] = 29.4;
        bmi_male[3][28] = 30.2;
        bmi_male[3][29] = 30.9;

        bmi_male[4][0] = 15;
        bmi_male[4][1] = 15.7;
        bmi_male[4][2] = 16.3;
        bmi_male[4][3] = 17;
        bmi_male[4][4] = 17.5;
        bmi_male[4][5] = 18.1;
        bmi_male[4][6] = 18.6;
        bmi_male[4][7] = 19.1;
        bmi_male[4][8] = 19.7;
        bmi_male[4][9] = 20.2;
        bmi_male[4][10] = 20.7;
        bmi_male[4][11] = 21.3;
        bmi_male[4][12] = 21.8;
        bmi_male[4][13] = 22.3;
        bmi_male[4][14] = 22.7;
        bmi_male[4][15] = 23.2;
        bmi_male[4][16] = 23.6;
        bmi_male[4][17] = 24.1;
        bmi_male[4][18] = 24.5;
        bmi_male[4][19] = 25;
        bmi_male[4][20] = 25.4;
        bmi_male[4][21] = 25.9;
        bmi_male[4][22] = 26.7;
        bmi_male[4][23] = 27.5;
        bmi_male[4][24] = 28.3;
        bmi_male[4][25] = 29.1;
        bmi_male[4][26] = 29.9;
        bmi_male[4][27] = 30.7;
        bmi_male[4][28] = 31.5;
        bmi_male[4][29] = 32.3;

        bmi_male[5][0] = 15.4;
        bmi_male[5][1] = 16.2;
        bmi_male[5][2] = 16.9;
        bmi_male[5][3] = 17.6;
        bmi_male[5][4] = 18.2;
        bmi_male[5][5] = 18.7;
        bmi_male[5][6] = 19.3;
        bmi_male[5][7] = 19.9;
        bmi_male[5][8] = 20.4;
        bmi_male[5][9] = 21;
        bmi_male[5][10] = 21.6;
        bmi_male[5][11] = 22.1;
        bmi_male[5][12] = 22.7;
        bmi_male[5][13] = 23.2;
        bmi_male[5][14] = 23.7;
        bmi_male[5][15] = 24.1;
        bmi_male[5][16] = 24.6;
        bmi_male[5][17] = 25.1;
        bmi_male[5][18] = 25.6;
        bmi_male[5][19] = 26;
        bmi_male[5][20] = 26.5;
        bmi_male[5][21] = 27;
        bmi_male[5][22] = 27.8;
        bmi_male[5][23] = 28.6;
        bmi_male[5][24] = 29.4;
        bmi_male[5][25] = 30.2;
        bmi_male[5][26] = 30.9;
        bmi_male[5][27] = 31.7;
        bmi_male[5][28] = 32.5;
        bmi_male[5][29] = 33.3;

        // Row 6 is read for a 16-year-old. Its columns 3, 12 and 21 give 18.2, 23.5 and 27.9.
        bmi_male[6][0] = 15.9;
        bmi_male[6][1] = 16.7;
        bmi_male[6][2] = 17.4;
        bmi_male[6][3] = 18.2;
        bmi_male[6][4] = 18.8;
        bmi_male[6][5] = 19.4;
        bmi_male[6][6] = 20;
        bmi_male[6][7] = 20.6;
        bmi_male[6][8] = 21.1;
        bmi_male[6][9] = 21.7;
        bmi_male[6][10] = 22.3;
        bmi_male[6][11] = 22.9;
        bmi_male[6][12] = 23.5;
        bmi_male[6][13] = 24;
        bmi_male[6][14] = 24.5;
        bmi_male[6][15] = 25;
        bmi_male[6][16] = 25.5;
        bmi_male[6][17] = 25.9;
        bmi_male[6][18] = 26.4;
        bmi_male[6][19] = 26.9;
        bmi_male[6][20] = 27.4;
        bmi_male[6][21] = 27.9;
        bmi_male[6][22] = 28.7;
        bmi_male[6][23] = 29.4;
        bmi_male[6][24] = 30.2;
        bmi_male[6][25] = 31;
        bmi_male[6][26] = 31.7;
        bmi_male[6][27] = 32.5;
        bmi_male[6][28] = 33.3;
        bmi_male[6][29] = 34;

        bmi_male[7][0] = 16.3;
        bmi_male[7][1] = 17.1;
        bmi_male[7][2] = 18;
        bmi_male[7][3] = 18.8;
        bmi_male[7][4] = 19.4;
        bmi_male[7][5] = 20;
        bmi_male[7][6] = 20.6;
        bmi_male[7][7] = 21.2;
        bmi_male[7][8] = 21.9;
        bmi_male[7][9] = 22.5;
        bmi_male[7][10] = 23.1;
        bmi_male[7][11] = 23.7;
        bmi_male[7][12] = 24.3;
        bmi_male[7][13] = 24.8;
        bmi_male[7][14] = 25.3;
        bmi_male[7][15] = 25.7;
        bmi_male[7][16] = 26.2;
        bmi_male[7][17] = 26.7;
        bmi_male[7][18] = 27.2;
        bmi_male[7][19] = 27.6;
        bmi_male[7][20] = 28.1;
        bmi_male[7][21] = 28.6;
        bmi_male[7][22] = 29.3;
        bmi_male[7][23] = 30.1;
        bmi_male[7][24] = 30.8;
        bmi_male[7][25] = 31.5;
        bmi_male[7][26] = 32.3;
        bmi_male[7][27] = 33;
        bmi_male[7][28] = 34;
        bmi_male[7][29] = 34.7;

        // Row 8 is read at age 18. Its columns 3, 12 and 21 give 19.2, 24.9 and 29.2.
        bmi_male[8][0] = 16.6;
        bmi_male[8][1] = 17.5;
        bmi_male[8][2] = 18.3;
        bmi_male[8][3] = 19.2;
        bmi_male[8][4] = 19.8;
        bmi_male[8][5] = 20.5;
        bmi_male[8][6] = 21.1;
        bmi_male[8][7] = 21.7;
        bmi_male[8][8] = 22.4;
        bmi_male[8][9] = 23;
        bmi_male[8][10] = 23.6;
        bmi_male[8][11] = 24.3;
        bmi_male[8][12] = 24.9;
        bmi_male[8][13] = 25.4;
        bmi_male[8][14] = 25.9;
        bmi_male[8][15] = 26.3;
        bmi_male[8][16] = 26.8;
        bmi_male[8][17] = 27.3;
        bmi_male[8][18] = 27.8;
        bmi_male[8][19] = 28.2;
        bmi_male[8][20] = 28.7;
        bmi_male[8][21] = 29.2;
        bmi_male[8][22] = 29.9;
        bmi_male[8][23] = 30.6;
        bmi_male[8][24] = 31.3;
        bmi_male[8][25] = 33;
        bmi_male[8][26] = 32.6;
        bmi_male[8][27] = 33.3;
        bmi_male[8][28] = 34;
        bmi_male[8][29] = 34.7;

        bmi_male[9][0] = 16.8;
        bmi_male[9][1] = 17.8;
        bmi_male[9][2] = 18.7;
        bmi_male[9][3] = 19.6;
        bmi_male[9][4] = 20.2;
        bmi_male[9][5] = 20.9;
        bmi_male[9][6] = 21.5;
        bmi_male[9][7] = 22.2;
        bmi_male[9][8] = 22.8;
        bmi_male[9][9] = 23.5;
        bmi_male[9][10] = 24.1;
        bmi_male[9][11] = 24.8;
        bmi_male[9][12] = 25.4;
        bmi_male[9][13] = 25.9;
        bmi_male[9][14] = 26.4;
        bmi_male[9][15] = 26.8;
        bmi_male[9][16] = 27.3;
        bmi_male[9][17] = 27.8;
        bmi_male[9][18] = 28.3;
        bmi_male[9][19] = 28.7;
        bmi_male[9][20] = 29.2;
        bmi_male[9][21] = 29.7;
        bmi_male[9][22] = 30.3;
        bmi_male[9][23] = 31;
        bmi_male[9][24] = 31.6;
        bmi_male[9][25] = 32.3;
        bmi_male[9][26] = 32.9;
        bmi_male[9][27] = 33.6;
        bmi_male[9][28] = 34.2;
        bmi_male[9][29] = 34.9;

        // Row 10 serves every age from 20 to 100. Its columns 3, 12 and 21 are 18.5, 25 and 30,
        // and bmi_female row 10 repeats all 30 of these values.
        bmi_male[10][0] = 16.6;
        bmi_male[10][1] = 17.3;
        bmi_male[10][2] = 17.9;
        bmi_male[10][3] = 18.5;
        bmi_male[10][4] = 19.2;
        bmi_male[10][5] = 19.9;
        bmi_male[10][6] = 20.7;
        bmi_male[10][7] = 21.4;
        bmi_male[10][8] = 22.1;
        bmi_male[10][9] = 22.8;
        bmi_male[10][10] = 23.6;
        bmi_male[10][11] = 24.3;
        bmi_male[10][12] = 25;
        bmi_male[10][13] = 25.6;
        bmi_male[10][14] = 26.1;
        bmi_male[10][15] = 26.7;
        bmi_male[10][16] = 27.2;
        bmi_male[10][17] = 27.8;
        bmi_male[10][18] = 28.3;
        bmi_male[10][19] = 28.9;
        bmi_male[10][20] = 29.4;
        bmi_male[10][21] = 30;
        bmi_male[10][22] = 31.1;
        bmi_male[10][23] = 32.2;
        bmi_male[10][24] = 33.3;
        bmi_male[10][25] = 34.4;
        bmi_male[10][26] = 35.6;
        bmi_male[10][27] = 36.7;
        bmi_male[10][28] = 37.8;
        bmi_male[10][29] = 38.9;
    }

    /**
     * Female BMI rows follow the male layout with their own values. For an 11-year-old girl (row
     * 1), the limits read are 15.3, 19.9 and 23.7.
     */
    private void initBmiFemaleData() {
        bmi_female[0][0] = 13;
        bmi_female[0][1] = 13.6;
        bmi_female[0][2] = 14.2;
        bmi_female[0][3] = 14.8;
        bmi_female[0][4] = 15.3;
        bmi_female[0][5] = 15.7;
        bmi_female[0][6] = 16.2;
        bmi_female[0][7] = 16.7;
        bmi_female[0][8] = 17.1;
        bmi_female[0][9] = 17.6;
        bmi_female[0][10] = 18.1;
        bmi_female[0][11] = 18.5;
        bmi_female[0][12] = 19;
        bmi_female[0][13] = 19.4;
        bmi_female[0][14] = 19.8;
        bmi_female[0][15] = 20.2;
        bmi_female[0][16] = 20.6;
        bmi_female[0][17] = 21;
        bmi_female[0][18] = 21.4;
        bmi_female[0][19] = 21.8;
        bmi_female[0][20] = 22.2;
        bmi_female[0][21] = 22.6;
        bmi_female[0][22] = 23.2;
        bmi_female[0][23] = 23.9;
        bmi_female[0][24] = 24.5;
        bmi_female[0][25] = 25.2;
        bmi_female[0][26] = 25.8;
        bmi_female[0][27] = 26.5;
        bmi_female[0][28] = 27.1;
        bmi_female[0][29] = 27.8;

        bmi_female[1][0] = 13.4;
        bmi_female[1][1] = 14;
        bmi_female[1][2] = 14.7;
        bmi_female[1][3] = 15.3;
        bmi_female[1][4] = 15.8;
        bmi_female[1][5] = 16.3;
        bmi_female[1][6] = 16.8;
        bmi_female[1][7] = 17.3;
        bmi_female[1][8] = 17.9;
        bmi_female[1][9] = 18.4;
        bmi_female[1][10] = 18.9;
        bmi_female[1][11] = 19.4;
        bmi_female[1][12] = 19.9;
        bmi_female[1][13] = 20.3;
        bmi_female[1][14] = 20.7;
        bmi_female[1][15] = 21.2;
        bmi_female[1][16] = 21.6;
        bmi_female[1][17] = 22;
        bmi_female[1][18] = 22.4;
        bmi_female[1][19] = 22.9;
        bmi_female[1][20] = 23.3;
        bmi_female[1][21] = 23.7;
        bmi_female[1][22] = 24.4;
        bmi_female[1][23] = 25.1;
        bmi_female[1][24] = 25.9;
        bmi_female[1][25] = 26.6;
        bmi_female[1][26] = 27.3;
        bmi_female[1][27] = 28;
        bmi_female[1][28] = 28.8;
        bmi_female[1][29] = 29.5;

        bmi_female[2][0] = 13.9;
        bmi_female[2][1] = 14.6;
        bmi_female[2][2] = 15.3;
        bmi_female[2][3] = 16;
        bmi_female[2][4] = 16.5;
        bmi_female[2][5] = 17.1;
        bmi_female[2][6] = 17.6;
        bmi_female[2][7] = 18.1;
        bmi_female[2][8] = 18.7;
        bmi_female[2][9] = 19.2;
        bmi_female[2][10] = 19.7;
        bmi_female[2][11] = 20.3;
        bmi_female[2][12] = 20.8;
        bmi_female[2][13] = 21.3;
        bmi_female[2][14] = 21.7;
        bmi_female[2][15] = 22.2;
        bmi_female[2][16] = 22.7;
        bmi_female[2][17] = 23.1;
        bmi_female[2][18] = 23.6;
        bmi_female[2][19] = 24.1;
        bmi_female[2][20] = 24.5;
        bmi_female[2][21] = 25;
        bmi_female[2][22] = 25.8;
        bmi_female[2][23] = 26.5;
        bmi_female[2][24] = 27.3;
        bmi_female[2][25] = 28.1;
        bmi_female[2][26] = 28.8;
        bmi_female[2][27] = 29.6;
        bmi_female[2][28] = 30.4;
        bmi_female[2][29] = 31.1;

        bmi_female[3][0] = 14.4;
        bmi_female[3][1] = 15.1;
        bmi_female[3][2] = 15.9;
        bmi_female[3][3] = 16.6;
        bmi_female[3][4] = 17.2;
        bmi_female[3][5] = 17.8;
        bmi_female[3][6] = 18.3;
        bmi_female[3][7] = 18.9;
        bmi_female[3][8] = 19.5;
        bmi_female[3][9] = 20.1;
        bmi_female[3][10] = 20.6;
        bmi_female[3][11] = 21.2;
        bmi_female[3][12] = 21.8;
        bmi_female[3][13] = 22.3;
        bmi_female[3][14] = 22.8;
        bmi_female[3][15] = 23.3;
        bmi_female[3][16] = 23.8;
        bmi_female[3][17] = 24.2;
        bmi_female[3][18] = 24.7;
        bmi_female[3][19] = 25.2;
        bmi_female[3][20] = 25.7;
        bmi_female[3][21] = 26.2;
        bmi_female[3][22] = 27;
        bmi_female[3][23] = 27.8;
        bmi_female[3][24] = 28.6;
        bmi_female[3][25] = 29.4;
        bmi_female[3][26] = 30.2;
        bmi_female[3][27] = 31;
        bmi_female[3][28] = 31.8;
        bmi_female[3][29] = 32.6;

        bmi_female[4][0] = 14.8;
        bmi_female[4][1] = 15.6;
        bmi_female[4][2] = 16.4;
        bmi_female[4][3] = 17.2;
        bmi_female[4][4] = 17.8;
        bmi_female[4][5] = 18.4;
        bmi_female[4][6] = 19;
        bmi_female[4][7] = 19.6;
        bmi_female[4][8] = 20.3;
        bmi_female[4][9] = 20.9;
        bmi_female[4][10] = 21.5;
        bmi_female[4][11] = 22.1;
        bmi_female[4][12] = 22.7;
        bmi_female[4][13] = 23.2;
        bmi_female[4][14] = 23.7;
        bmi_female[4][15] = 24.2;
        bmi_female[4][16] = 24.7;
        bmi_female[4][17] = 25.3;
        bmi_female[4][18] = 25.8;
        bmi_female[4][19] = 26.3;
        bmi_female[4][20] = 26.8;
        bmi_female[4][21] = 27.3;
        bmi_female[4][22] = 28.1;
        bmi_female[4][23] = 28.9;
        bmi_female[4][24] = 29.8;
        bmi_female[4][25] = 30.6;
        bmi_female[4][26] = 31.4;
        bmi_female[4][27] = 32.2;
        bmi_female[4][28] = 33.1;
        bmi_female[4][29] = 33.9;

        bmi_female[5][0] = 15.3;
        bmi_female[5][1] = 16.6;
        bmi_female[5][2] = 17;
        bmi_female[5][3] = 17.8;
        bmi_female[5][4] = 18.4;
        bmi_female[5][5] = 19.1;
        bmi_female[5][6] = 19.7;
        bmi_female[5][7] = 20.3;
        bmi_female[5][8] = 21;
        bmi_female[5][9] = 21.6;
        bmi_female[5][10] = 22.2;
        bmi_female[5][11] = 22.9;
        bmi_female[5][12] = 23.5;
        bmi_female[5][13] = 24;
        bmi_female[5][14] = 24.5;
        bmi_female[5][15] = 25.1;
        bmi_female[5][16] = 25.6;
        bmi_female[5][17] = 26.1;
        bmi_female[5][18] = 26.6;
        bmi_female[5][19] = 27.2;
        bmi_female[5][20] = 27.7;
        bmi_female[5][21] = 28.2;
        bmi_female[5][22] = 29;
        bmi_female[5][23] = 29.8;
        bmi_female[5][24] = 30.6;
        bmi_female[5][25] = 31.4;
        bmi_female[5][26] = 32.3;
        bmi_female[5][27] = 33.1;
        bmi_female[5][28] = 33.9;
        bmi_female[5][29] = 34.7;

        bmi_female[6][0] = 15.5;
        bmi_female[6][1] = 16.4;
        bmi_female[6][2] = 17.3;
        bmi_female[6][3] = 18.2;
        bmi_female[6][4] = 18.9;
        bmi_female[6][5] = 19.5;
        bmi_female[6][6] = 20.2;
        bmi_female[6][7] = 20.8;
        bmi_female[6][8] = 21.5;
        bmi_female[6][9] = 22.1;
        bmi_female[6][10] = 22.8;
        bmi_female[6][11] = 23.4;
        bmi_female[6][12] = 24.1;
        bmi_female[6][13] = 24.6;
        bmi_female[6][14] = 25.2;
        bmi_female[6][15] = 25.7;
        bmi_female[6][16] = 26.2;
        bmi_female[6][17] = 26.8;
        bmi_female[6][18] = 27.3;
        bmi_female[6][19] = 27.8;
        bmi_female[6][20] = 28.4;
        bmi_female[6][21] = 28.9;
        bmi_female[6][22] = 29.7;
        bmi_female[6][23] = 30.5;
        bmi_female[6][24] = 31.3;
        bmi_female[6][25] = 32.1;
        bmi_female[6][26] = 32.9;
        bmi_female[6][27] = 33.7;
        bmi_female[6][28] = 34.5;
        bmi_female[6][29] = 35.3;

        // Row 7 belongs to age 17. Its limits at columns 3, 12 and 21 are 18.4, 24.5 and 29.3.
        bmi_female[7][0] = 15.6;
        bmi_female[7][1] = 16.6;
        bmi_female[7][2] = 17.5;
        bmi_female[7][3] = 18.4;
        bmi_female[7][4] = 19.1;
        bmi_female[7][5] = 19.8;
        bmi_female[7][6] = 20.4;
        bmi_female[7][7] = 21.1;
        bmi_female[7][8] = 21.8;
        bmi_female[7][9] = 22.5;
        bmi_female[7][10] = 23.1;
        bmi_female[7][11] = 23.8;
        bmi_female[7][12] = 24.5;
        bmi_female[7][13] = 25;
        bmi_female[7][14] = 25.6;
        bmi_female[7][15] = 26.1;
        bmi_female[7][16] = 26.6;
        bmi_female[7][17] = 27.2;
        bmi_female[7][18] = 27.7;
        bmi_female[7][19] = 28.2;
        bmi_female[7][20] = 28.8;
        bmi_female[7][21] = 29.3;
        bmi_female[7][22] = 30.1;
        bmi_female[7][23] = 30.9;
        bmi_female[7][24] = 31.6;
        bmi_female[7][25] = 32.4;
        bmi_female[7][26] = 33.2;
        bmi_female[7][27] = 34;
        bmi_female[7][28] = 34.7;
        bmi_female[7][29] = 35.5;

        bmi_female[8][0] = 15.7;
        bmi_female[8][1] = 16.7;
        bmi_female[8][2] = 17.6;
        bmi_female[8][3] = 18.6;
        bmi_female[8][4] = 19.3;
        bmi_female[8][5] = 20;
        bmi_female[8][6] = 20.7;
        bmi_female[8][7] = 21.4;
        bmi_female[8][8] = 22;
        bmi_female[8][9] = 22.7;
        bmi_female[8][10] = 23.4;
        bmi_female[8][11] = 24.1;
        bmi_female[8][12] = 24.8;
        bmi_female[8][13] = 25.3;
        bmi_female[8][14] = 25.8;
        bmi_female[8][15] = 26.4;
        bmi_female[8][16] = 26.9;
        bmi_female[8][17] = 27.4;
        bmi_female[8][18] = 27.9;
        bmi_female[8][19] = 28.5;
        bmi_female[8][20] = 29;
        bmi_female[8][21] = 29.5;
        bmi_female[8][22] = 30.3;
        bmi_female[8][23] = 31;
        bmi_female[8][24] = 31.8;
        bmi_female[8][25] = 32.5;
        bmi_female[8][26] = 33.3;
        bmi_female[8][27] = 34;
        bmi_female[8][28] = 34.8;
        bmi_female[8][29] = 35.5;

        // Row 9 is used only at age 19, and from the 20th birthday the lookup moves to row 10. The
        // limits therefore change on that birthday, from 18.7, 25 and 29.7 here to 18.5, 25 and 30
        // in row 10.
        bmi_female[9][0] = 15.7;
        bmi_female[9][1] = 16.7;
        bmi_female[9][2] = 17.7;
        bmi_female[9][3] = 18.7;
        bmi_female[9][4] = 19.4;
        bmi_female[9][5] = 20.1;
        bmi_female[9][6] = 20.8;
        bmi_female[9][7] = 21.5;
        bmi_female[9][8] = 22.2;
        bmi_female[9][9] = 22.9;
        bmi_female[9][10] = 23.6;
        bmi_female[9][11] = 24.3;
        bmi_female[9][12] = 25;
        bmi_female[9][13] = 25.5;
        bmi_female[9][14] = 26;
        bmi_female[9][15] = 26.6;
        bmi_female[9][16] = 27.1;
        bmi_female[9][17] = 27.6;
        bmi_female[9][18] = 28.1;
        bmi_female[9][19] = 28.7;
        bmi_female[9][20] = 29.2;
        bmi_female[9][21] = 29.7;
        bmi_female[9][22] = 30.4;
        bmi_female[9][23] = 31.1;
        bmi_female[9][24] = 31.9;
        bmi_female[9][25] = 32.6;
        bmi_female[9][26] = 33.3;
        bmi_female[9][27] = 34;
        bmi_female[9][28] = 34.8;
        bmi_female[9][29] = 35.5;

        bmi_female[10][0] = 16.6;
        bmi_female[10][1] = 17.3;
        bmi_female[10][2] = 17.9;
        bmi_female[10][3] = 18.5;
        bmi_female[10][4] = 19.2;
        bmi_female[10][5] = 19.9;
        bmi_female[10][6] = 20.7;
        bmi_female[10][7] = 21.4;
        bmi_female[10][8] = 22.1;
        bmi_female[10][9] = 22.8;
        bmi_female[10][10] = 23.6;
        bmi_female[10][11] = 24.3;
        bmi_female[10][12] = 25;
        bmi_female[10][13] = 25.6;
        bmi_female[10][14] = 26.1;
        bmi_female[10][15] = 26.7;
        bmi_female[10][16] = 27.2;
        bmi_female[10][17] = 27.8;
        bmi_female[10][18] = 28.3;
        bmi_female[10][19] = 28.9;
        bmi_female[10][20] = 29.4;
        bmi_female[10][21] = 30;
        bmi_female[10][22] = 31.1;
        bmi_female[10][23] = 32.2;
        bmi_female[10][24] = 33.3;
        bmi_female[10][25] = 34.4;
        bmi_female[10][26] = 35.6;
        bmi_female[10][27] = 36.7;
        bmi_female[10][28] = 37.8;
        bmi_female[10][29] = 38.9;
    }

    /**
     * The single female water row climbs about 0.9 per column up to column 9, then about 1.1 up to
     * column 23, then about 1.4. getWaterRangeForInfo reads columns 9 and 23, which hold 45 and
     * 60.1.
     */
    private void initWaterFeMaleData() {
        water_female[0][0] = 36.9;
        water_female[0][1] = 37.8;
        water_female[0][2] = 38.7;
        water_female[0][3] = 39.6;
        water_female[0][4] = 40.5;
        water_female[0][5] = 41.4;
        water_female[0][6] = 42.3;
        water_female[0][7] = 43.2;
        water_female[0][8] = 44.1;
        water_female[0][9] = 45;
        water_female[0][10] = 46.1;
        water_female[0][11] = 47.2;
        water_female[0][12] = 48.2;
        water_female[0][13] = 49.3;
        water_female[0][14] = 50.4;
        water_female[0][15] = 51.5;
        water_female[0][16] = 52.6;
        water_female[0][17] = 53.6;
        water_female[0][18] = 54.7;
        water_female[0][19] = 55.8;
        water_female[0][20] = 56.9;
        water_female[0][21] = 57.9;
        water_female[0][22] = 59;
        water_female[0][23] = 60.1;
        water_female[0][24] = 61.5;
        water_female[0][25] = 62.9;
        water_female[0][26] = 64.3;
        water_female[0][27] = 65.8;
        water_female[0][28] = 67.2;
        water_female[0][29] = 68.6;
    }

    /**
     * The male water row climbs about 1.4 per column up to column 9, then about 1.1 up to column
     * 23, then about 0.7. The columns read as limits hold 50 and 65.1.
     */
    private void initWaterMaleData() {
        water_male[0][0] = 37.4;
        water_male[0][1] = 38.8;
        water_male[0][2] = 40.2;
        water_male[0][3] = 41.6;
        water_male[0][4] = 43;
        water_male[0][5] = 44.4;
        water_male[0][6] = 45.8;
        water_male[0][7] = 47.2;
        water_male[0][8] = 48.6;
        water_male[0][9] = 50;
        water_male[0][10] = 51.1;
        water_male[0][11] = 52.2;
        water_male[0][12] = 53.2;
        water_male[0][13] = 54.3;
        water_male[0][14] = 55.4;
        water_male[0][15] = 56.5;
        water_male[0][16] = 57.6;
        water_male[0][17] = 58.6;
        water_male[0][18] = 59.7;
        water_male[0][19] = 60.8;
        water_male[0][20] = 61.9;
        water_male[0][21] = 62.9;
        water_male[0][22] = 64;
        water_male[0][23] = 65.1;
        water_male[0][24] = 65.8;
        water_male[0][25] = 66.5;
        water_male[0][26] = 67.2;
        water_male[0][27] = 67.9;
        water_male[0][28] = 68.6;
        water_male[0][29] = 69.3;
    }


    /**
     *
     * Here 0 = from 10-14
     *      1 = from 15-19
     *      2 = from 20-29
     *      3 = from 30-39
     *      4 = from 40-49
     *      5 = from 50-59
     *      6 = from 60-69
     *      7 = from 70-100
     *
     * @return returns the array indexer compatible to the age
     */
    public int getBodyfatAgeIndex() {
        // currentAge stays 0 when no birth date is set. Because 0 falls outside every band below,
        // a missing date of birth yields -1 rather than a row.
        int currentAge = 0;
        // Rejects a null or empty Constants.DOB, so only a non-empty value reaches the Joda-Time
        // parse below.
        if (Constants.DOB != null && !Constants.DOB.equals("") && (Constants.DOB.length() > 0)) {
            // Counts whole years, with Joda-Time, from midnight of the birth day until now, so the
            // age goes up only on the birthday itself. new DateTime(Object) throws on a value it
            // cannot convert, and nothing here catches that. A birth date in the future gives a
            // negative count, which also ends as -1.
            Years period = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime());
            currentAge = period.getYears();
        }
        // The bands are tested in ascending order and do not overlap, so exactly one branch
        // matches for any age from 10 to 100. For example, a user aged 45 fails the first four
        // tests and gets index 4, the row for ages 40 to 49.
        if (currentAge >= 10 && currentAge <= 14) {
            return 0;
        } else if (currentAge >= 15 && currentAge <= 19) {
            return 1;
        } else if (currentAge >= 20 && currentAge <= 29) {
            return 2;
        } else if (currentAge >= 30 && currentAge <= 39) {
            return 3;
        } else if (currentAge >= 40 && currentAge <= 49) {
            return 4;
        } else if (currentAge >= 50 && currentAge <= 59) {
            return 5;
        } else if (currentAge >= 60 && currentAge <= 69) {
            return 6;
        } else if (currentAge >= 70 && currentAge <= 100) {
            return 7;
        } else {
            // Ages under 10 or over 100 land here. The range methods treat -1 as no row and return
            // all zeros.
            return -1;
        }
    }

    /**
     *
     * Here 0 = from 10-14
     *      1 = from 15-19
     *      2 = from 20-29
     *      3 = from 30-39
     *      4 = from 40-49
     *      5 = from 50-59
     *      6 = from 60-69
     *      7 = from 70-100
     *
     * @return returns the array indexer compatible to the age
     */
    public int getMuscleAgeIndex() {
        // Uses the same bands as getBodyfatAgeIndex, which is why the muscle tables also have
        // eight rows. If the bands change, this method and the row count of muscle_male and
        // muscle_female must change together.
        int currentAge = 0;
        if (Constants.DOB != null && !Constants.DOB.equals("") && (Constants.DOB.length() > 0)) {
            Years period = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime());
            currentAge = period.getYears();
        }
        // For example, age 19 fails this test, matches the next one and returns 1, while age 20
        // moves on to index 2.
        if (currentAge >= 10 && currentAge <= 14) {
            return 0;
        } else if (currentAge >= 15 && currentAge <= 19) {
            return 1;
        } else if (currentAge >= 20 && currentAge <= 29) {
            return 2;
        } else if (currentAge >= 30 && currentAge <= 39) {
            return 3;
        } else if (currentAge >= 40 && currentAge <= 49) {
            return 4;
        } else if (currentAge >= 50 && currentAge <= 59) {
            return 5;
        } else if (currentAge >= 60 && currentAge <= 69) {
            return 6;
        } else if (currentAge >= 70 && currentAge <= 100) {
            return 7;
        } else {
            return -1;
        }
    }


    /**
     * Here 0  = from 10
     *      1  = from 11
     *      2  = from 12
     *      3  = from 13
     *      4  = from 14
     *      5  = from 15
     *      6  = from 16
     *      7  = from 17
     *      8  = from 18
     *      9  = from 19
     *      10 = from 20-100
     *
     * @return returns the array indexer compatible to the age
     */
    public int getBmiAgeIndex() {
        // Uses the same age calculation as the other index methods, so a missing or empty birth
        // date again leaves 0 and returns -1.
        int currentAge = 0;
        if (Constants.DOB != null && !Constants.DOB.equals("") && (Constants.DOB.length() > 0)) {
            Years period = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime());
            currentAge = period.getYears();
        }
        // Ages 10 to 19 each get their own row, one per year, to match the ten single-year rows
        // that come before the adult row in the BMI tables.
        if (currentAge == 10) {
            return 0;
        } else if (currentAge == 11) {
            return 1;
        } else if (currentAge == 12) {
            return 2;
        } else if (currentAge == 13) {
            return 3;
        } else if (currentAge == 14) {
            return 4;
        } else if (currentAge == 15) {
            return 5;
        } else if (currentAge == 16) {
            return 6;
        } else if (currentAge == 17) {
            return 7;
        } else if (currentAge == 18) {
            return 8;
        } else if (currentAge == 19) {
            return 9;
        } else if (currentAge >= 20 && currentAge <= 100) {
            // All adult ages share row 10, so a 20-year-old and a 100-year-old read the same
            // limits.
            return 10;
        } else {
            // Reached for ages under 10 or over 100, a missing birth date or a future date.
            // getBmiRange then leaves its result at zeros.
            return -1;
        }
    }

    /**
     * Uses the same age calculation, but because there is only one water row, any age from 10 to
     * 100 maps to 0. The index only tells the range method whether to copy that row.
     */
    public int getWaterAgeIndex() {
        int currentAge = 0;
        if (Constants.DOB != null && !Constants.DOB.equals("") && (Constants.DOB.length() > 0)) {
            Years period = Years.yearsBetween(new DateTime(Constants.DOB).toDateMidnight(), new DateTime());
            currentAge = period.getYears();
        }
        if (currentAge >= 10 && currentAge <= 100) {
            return 0;
        } else {
            return -1;
        }
    }


    /**
     * Copies the selected values into a new array one by one rather than handing out the table
     * row, so callers can change the result without touching the shared table. Only row 0 of the
     * result is ever filled.
     */
    public double[][] getBmiRange() {
        // A new array starts as 30 zeros. When no branch below copies anything, the caller gets
        // those zeros: this happens for an age index of -1, or when Gender or BiologicalGender
        // matches none of the tests.
        double[][] rtn = new double[1][30];
        int gender = Constants.Gender;
        int ageIndex = getBmiAgeIndex();
        // Gender is compared as an int against the values that the Enumeration entries return.
        // Male and Female pick their table directly.
        if (gender == Enumeration.Gender.Male.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = bmi_male[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Female.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = bmi_female[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Diverse.getGender()) {
            // Only for Diverse does BiologicalGender choose the table. When it matches neither
            // Male nor Female, no row is copied.
            int bioGender = Constants.BiologicalGender;
            if (bioGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = bmi_male[ageIndex][i];
                    }
                }
            } else if (bioGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = bmi_female[ageIndex][i];
                    }
                }
            }
        }

        // For a male aged 25, ageIndex is 10, so rtn[0] holds the values of bmi_male[10], and
        // rtn[0][3] is 18.5.
        return rtn;
    }

    /**
     * Builds four band labels from the current user's BMI row: below the low limit, low to just
     * under mid, mid to just under the upper limit, and above. Each number goes through the
     * formatter that getDecimalFormatDotZero returns. Every '.' is then replaced by the
     * R.string.separator text, so the decimal mark follows the resources of the given Context.
     */
    public String[] getBMIRangeForInfo(Context c) {
        String[] rtn = new String[4];
        double[] bmi;
        double low, mid, mh;
        bmi = getBmiRange()[0];
        // 0,0 - 0,3 - Low
        // 0,3 - 0,12 - Mid
        // 0,12 - 0,21 - MH
        // 0,21 - ? - High
        low = bmi[3];
        // For anyone aged 20 to 100, low is 18.5, mid is 25 and mh is 30, all taken from row 10.
        mid = bmi[12];
        mh = bmi[21];
        // In the adult example, this formats 18.5 after the '< ' prefix.
        rtn[0] = "< " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(low).replace(".", c.getString(R.string.separator));
        // Ends the band 0.1 below mid, so the printed endpoints of neighboring bands differ by
        // 0.1. With low 18.5 and mid 25, the numbers formatted are 18.5 and 24.9.
        rtn[1] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(low).replace(".", c.getString(R.string.separator)) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mid - 0.1).replace(".", c.getString(R.string.separator));
        // The third band runs from mid to mh - 0.1, which is 25 to 29.9 for the adult row.
        rtn[2] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mid).replace(".", c.getString(R.string.separator)) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mh - 0.1).replace(".", c.getString(R.string.separator));
        // Builds the last label from the same mh - 0.1 value that closes the third band, so with
        // mh 30 the number after '> ' is 29.9. When the row is all zeros, the labels are built
        // from 0 and from 0 - 0.1.
        rtn[3] = "> " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mh - 0.1).replace(".", c.getString(R.string.separator));
        return rtn;
    }

    /**
     * Selects the row the same way as getBmiRange. Because water has a single row, ageIndex is 0
     * for ages 10 to 100 and -1 otherwise, so a female aged 30 gets water_female[0] copied into
     * rtn[0].
     */
    public double[][] getWaterRange() {
        double[][] rtn = new double[1][30];
        int gender = Constants.Gender;
        int ageIndex = getWaterAgeIndex();
        if (gender == Enumeration.Gender.Male.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = water_male[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Female.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = water_female[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Diverse.getGender()) {
            int bioGender = Constants.BiologicalGender;
            if (bioGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = water_male[ageIndex][i];
                    }
                }
            } else if (bioGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = water_female[ageIndex][i];
                    }
                }
            }
        }
        // rtn[0] is left as zeros when age or gender selected no row.
        return rtn;
    }

    /**
     * Builds three water labels from columns 9 and 23: below low, low to mid, and above mid.
     * Unlike the BMI and body-fat labels, neither limit is reduced by 0.1 and no separator
     * replacement is applied. Each number uses the formatter from getNewDecimalFormat, followed by
     * the R.string.percentage text.
     */
    public String[] getWaterRangeForInfo(Context c) {
        String[] rtn = new String[3];
        double[] water;
        double low, mid;
        water = getWaterRange()[0];
        // 0,0 - 0,9 - Low
        // 0,9 - 0,23 - Mid
        // 0,23 - ? - High
        low = water[9];
        // For a female row, low is 45 and mid is 60.1. For a male row, they are 50 and 65.1.
        mid = water[23];
        // For a male, the number formatted after '< ' is 50, followed by the percentage text.
        rtn[0] = "< " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(low) + c.getString(R.string.percentage);
        // The middle label reuses low and mid unchanged, so it shares both endpoints with the
        // first and last labels: 50 and 65.1 for a male.
        rtn[1] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(low) + c.getString(R.string.percentage) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(mid) + c.getString(R.string.percentage);
        // The above-mid label is built from the same unchanged mid value, 65.1 for a male.
        rtn[2] = "> " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(mid) + c.getString(R.string.percentage);
        return rtn;
    }

    /**
     * Uses getMuscleAgeIndex to choose the row. For a male aged 25, the index is 2 and rtn[0]
     * receives the values of muscle_male[2].
     */
    public double[][] getMuscleRange() {
        double[][] rtn = new double[1][30];
        int gender = Constants.Gender;
        int ageIndex = getMuscleAgeIndex();
        if (gender == Enumeration.Gender.Male.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = muscle_male[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Female.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = muscle_female[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Diverse.getGender()) {
            int bioGender = Constants.BiologicalGender;
            if (bioGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = muscle_male[ageIndex][i];
                    }
                }
            } else if (bioGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = muscle_female[ageIndex][i];
                    }
                }
            }
        }
        // rtn[0] holds zeros when no table row was selected.
        return rtn;
    }

    /**
     * Builds three muscle labels from columns 6 and 20 of the copied row. They are formatted like
     * the water labels: the getNewDecimalFormat formatter, the percentage text, and no 0.1
     * adjustment.
     */
    public String[] getMuscleRangeForInfo(Context c) {
        String[] rtn = new String[3];
        double[] muscle;
        double low, mid;
        muscle = getMuscleRange()[0];
        // 0,0 - 0,6 - Low
        // 0,6 - 0,20 - Mid
        // 0,20 - ? - High
        low = muscle[6];
        // For a male aged 25, low is 42 and mid is 54.1. For a woman aged 70 or more, they are 27
        // and 32.1.
        mid = muscle[20];
        // With the 25-year-old male row, this gives '< ' followed by the formatted 42 and the
        // percentage text.
        rtn[0] = "< " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(low) + c.getString(R.string.percentage);
        // Shares both endpoints with its neighboring labels: 42 and 54.1 in that example.
        rtn[1] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(low) + c.getString(R.string.percentage) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(mid) + c.getString(R.string.percentage);
        rtn[2] = "> " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getNewDecimalFormat().format(mid) + c.getString(R.string.percentage);
        return rtn;
    }

    /**
     * Uses getBodyfatAgeIndex to choose the row. A female aged 35 gets index 3, and rtn[0]
     * receives the values of bodyfat_female[3].
     */
    public double[][] getBodyfatRange() {
        double[][] rtn = new double[1][30];
        int gender = Constants.Gender;
        int ageIndex = getBodyfatAgeIndex();
        if (gender == Enumeration.Gender.Male.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = bodyfat_male[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Female.getGender()) {
            if (ageIndex != -1) {
                for (int i = 0; i < 30; i++) {
                    rtn[0][i] = bodyfat_female[ageIndex][i];
                }
            }
        } else if (gender == Enumeration.Gender.Diverse.getGender()) {
            int bioGender = Constants.BiologicalGender;
            if (bioGender == Enumeration.BiologicalGender.Male.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = bodyfat_male[ageIndex][i];
                    }
                }
            } else if (bioGender == Enumeration.BiologicalGender.Female.getBiologicalGender()) {
                if (ageIndex != -1) {
                    for (int i = 0; i < 30; i++) {
                        rtn[0][i] = bodyfat_female[ageIndex][i];
                    }
                }
            }
        }
        // When no row was selected, rtn[0] is left as 30 zeros.
        return rtn;
    }

    /**
     * Builds four body-fat labels the same way as the BMI labels, with the separator replacement
     * and the 0.1 offsets. The R.string.percentage text is also appended after every number.
     */
    public String[] getBFRangeForInfo(Context c) {
        String[] rtn = new String[4];
        double[] bodyfat;
        double low, mid, mh;
        bodyfat = getBodyfatRange()[0];
        // 0,0 - 0,3 - Low
        // 0,3 - 0,12 - Mid
        // 0,12 - 0,21 - MH
        // 0,21 - ? - High
        low = bodyfat[3];
        // For a female aged 35, columns 3, 12 and 21 give low 19, mid 24.1 and mh 29.1.
        mid = bodyfat[12];
        mh = bodyfat[21];
        // In that example, '< ' comes before the formatted 19 and the percentage text.
        rtn[0] = "< " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(low).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage);
        // The second band runs from low to mid - 0.1: 19 and about 24 (24.1 - 0.1) in the example.
        rtn[1] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(low).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mid - 0.1).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage);
        // The third band runs from mid to mh - 0.1: about 24.1 to 29 in the example.
        rtn[2] = com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mid).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage) + " - " +
                com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mh - 0.1).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage);
        // Uses mh - 0.1, the same value that ends the third band, so the example's last label is
        // built from 29.1 - 0.1.
        rtn[3] = "> " + com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatDotZero().format(mh - 0.1).replace(".", c.getString(R.string.separator)) + c.getString(R.string.percentage);
        return rtn;
    }

    /**
     * Static, so it needs neither an instance nor the tables. It only formats value with the
     * formatter that getDecimalFormatWP returns.
     */
    public static String getCulturedNo(Context c, double value) {
        return com.obbetia.connect.healthmanager.helperclasses.Constants.FORMATTER_HELPER.getDecimalFormatWP().format(value);
    }

}
