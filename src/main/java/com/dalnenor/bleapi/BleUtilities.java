/*
 * Keeps a list of trusted BLE devices in an XML file in the app's private files directory, and
 * groups byte, hex, time and glucose-unit conversions, an Otto event bus, and foreground and
 * bonding helpers. The trusted-list methods share one static DOM document. The first call that
 * finds it null creates or parses trusted_list.xml, queries then run XPath against that cached
 * copy, and each change is written back whole through saveTrustedList. The list methods act only
 * while DEBUG_MODE is true, and they log and swallow their own exceptions, so failures show up as
 * false, empty or zero results.
 */
package com.dalnenor.bleapi;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class BleUtilities {

    private static final String TAG = "BleUtilities";
    /**
     * Gates every trusted-list method; if it were false, the queries would return false, an empty
     * list or 0, and the changes would do nothing.
     */
    private static final boolean DEBUG_MODE = true;
    /**
     * Shared SLF4J logger named "api_log"; the list code logs each failure here and also through
     * Android Log under TAG.
     */
    private static final Logger log = LoggerFactory.getLogger("api_log");
    private static DocumentBuilderFactory builderFactory = null;
    private static DocumentBuilder builder = null;
    /**
     * In-memory copy of trusted_list.xml, loaded once and then reused; edits made to the file by
     * other code after loading are not seen until the process restarts.
     */
    private static Document xmlDocument = null;
    /**
     * Created lazily by getEventBusInstance, so register, unregister and posting all go through
     * this one bus.
     */
    private static Bus eventBus = null;

    public static Bus getEventBusInstance() {
        if (eventBus == null) {
            // ThreadEnforcer.ANY lets events be posted and handled on any thread instead of only
            // the main thread.
            eventBus = new Bus(ThreadEnforcer.ANY);
        }
        return eventBus;
    }

    public static void registerForEvents(Object object) {
        getEventBusInstance().register(object);
    }

    public static void unRegisterForEvents(Object object) {
        getEventBusInstance().unregister(object);
    }

    /**
     * isFirstByte picks a one-byte result (the value modulo 256) or a two-byte result (high byte
     * then low byte); the separating spaces are then removed, so 300 with false gives "012c" and
     * 300 with true gives "2c".
     */
    public static String convertIntToHexFormatString(int value, boolean isFirstByte) {
        byte[] bytesArray = null;
        if (isFirstByte) {
            bytesArray = convertIntTobytesHexaFormat(value);
        } else {
            bytesArray = convertIntTo2bytesHexaFormat(value);
        }
        String hexString = convertHexByteArrayToString(bytesArray);
        return hexString.replaceAll(" ", "");
    }

    public static String convertHexByteArrayToString(byte[] raw) {
        String hex = "";

        // Each byte becomes two lowercase hex digits followed by a space, e.g. {0x0A, (byte)0xC8}
        // gives "0a c8 " with a trailing space.
        for (int i = 0; i < raw.length; i++) {
            // Java bytes are signed, so 256 is added to negative values to print them as
            // 0x80..0xFF; small non-negative values get a leading zero so every byte prints two
            // digits.
            if (raw[i] < 0) {
                hex += Integer.toString(raw[i] + 256, 16) + " ";
            } else if (raw[i] <= 0x0f) {
                hex += "0" + Integer.toString(raw[i], 16) + " ";
            } else {
                hex += Integer.toString(raw[i], 16) + " ";
            }
        }
        return hex;
    }

    public static byte[] convertIntTo2bytesHexaFormat(int number) {
        // Splits a non-negative value into high and low bytes by dividing by 256: 300 gives first
        // 1 and second 300 - 256 = 44, i.e. {0x01, 0x2C}.
        int first_byte = number / 256;
        int second_byte = number - (first_byte * 256);
        byte[] hexByteArray = new byte[2];
        hexByteArray[0] = (byte) first_byte;
        hexByteArray[1] = (byte) second_byte;

        return hexByteArray;
    }

    public static byte[] convertIntTobytesHexaFormat(int number) {
        // These three steps compute number minus (number / 256) * 256, which for a non-negative
        // number is the remainder modulo 256: 300 gives 44.
        int first_byte = number / 256;
        first_byte = (first_byte) * 256;
        first_byte = number - first_byte;

        byte[] hexByteArray = new byte[1];
        hexByteArray[0] = (byte) (first_byte);
        return hexByteArray;
    }

    /**
     * Parses the file into the shared document; on any failure it only logs, and xmlDocument keeps
     * its previous value.
     */
    private static void initializeXmlDocument(File xmlFile) {
        if (DEBUG_MODE) {
            try {
                FileInputStream fileInputStream = new FileInputStream(xmlFile);
                builderFactory = DocumentBuilderFactory.newInstance();
                builder = builderFactory.newDocumentBuilder();
                xmlDocument = builder.parse(fileInputStream);
            } catch (Exception e) {
                log.info("Unable to initialize xml document.");
                Log.d(TAG, "Unable to initialize xml document.");
            }
        }
    }

    private static void createTrustedListXml(Context context) {
        if (DEBUG_MODE) {
            String xmlFileName = "trusted_list.xml";
            // The list always lives at the same path under the app's files directory;
            // saveTrustedList builds the same path.
            String filename = context.getFilesDir().getAbsolutePath() + File.separator + xmlFileName;

            File file = new File(filename);

            // An existing file is parsed as is; otherwise an empty file is created and an empty
            // TrustedDevices root is serialized into it before it is parsed.
            if (file.exists()) {
                log.info(xmlFileName + " file already exist.");
                Log.d(TAG, xmlFileName + " file already exist.");
                initializeXmlDocument(file);
            } else {
                try {
                    file.createNewFile();

                    FileOutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        log.error("File " + xmlFileName + " not found.", e);
                        Log.d(TAG, "File " + xmlFileName + " not found.");
                    }
                    XmlSerializer serializer = Xml.newSerializer();

                    try {
                        serializer.setOutput(fileOutputStream, "UTF-8");
                        // Writes a UTF-8 declaration with standalone="yes"; the indent feature
                        // only affects layout.
                        serializer.startDocument(null, Boolean.valueOf(true));
                        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                        serializer.startTag(null, "TrustedDevices");
                        serializer.endTag(null, "TrustedDevices");
                        serializer.flush();
                        // The stream must be closed before initializeXmlDocument reopens the same
                        // file to read it back.
                        fileOutputStream.close();
                        log.info("Xml info set to " + xmlFileName + " file.");
                        Log.d(TAG, "Xml info set to " + xmlFileName + " file.");
                    } catch (Exception e) {
                        log.error("Unable to set xml info to " + xmlFileName + " file.", e);
                        Log.d(TAG, "Unable to set xml info to " + xmlFileName + " file.");
                    }
                    initializeXmlDocument(file);
                } catch (IOException e) {
                    log.error("Unable to create " + xmlFileName + " file.", e);
                    Log.d(TAG, "Unable to create " + xmlFileName + " file.");
                }
            }
        }
    }

    // Builds an XPath string literal for a value that may contain quote characters.
    private static String xpathLiteral(String value) {
        // XPath 1.0 has no escape character, so a value with single quotes is wrapped in double
        // quotes, and a value with both kinds is split with concat, e.g. a'b"c becomes
        // concat('a',"'",'b"c').
        if (value == null || value.indexOf('\'') < 0) {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Matches the first Device whose name attribute equals either deviceMac or oldMac; the mac
     * attribute is not consulted.
     */
    public static boolean isTrustedDeviceSBF70(Context context, String oldMac, String deviceMac) {
        boolean result = false;
        if (DEBUG_MODE) {
            // Loads or creates the list on first use; the other list methods repeat this same
            // check.
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                // Both arguments go through xpathLiteral, so quote characters in them cannot break
                // the expression.
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/Device[@name=" + xpathLiteral(deviceMac) + " or @name=" + xpathLiteral(oldMac) + "]");
                Node modelNode = (Node) xPathExpr.evaluate(xmlDocument, XPathConstants.NODE);
                if (modelNode != null) {
                    result = true;
                }
            } catch (Exception e) {
                log.error("Unable to read trusted_list.xml file.", e);
                Log.d(TAG, "Unable to read trusted_list.xml file.");
            }
        }
        return result;
    }

    /**
     * True only when a single Device element carries both the given mac and the given name; a
     * match on just one of them is not enough.
     */
    public static boolean isTrustedDevice(Context context, String deviceName, String deviceAddress) {
        boolean result = false;
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/Device[@mac=" + xpathLiteral(deviceAddress) + " and @name=" + xpathLiteral(deviceName) + "]");
                Node modelNode = (Node) xPathExpr.evaluate(xmlDocument, XPathConstants.NODE);
                if (modelNode != null) {
                    result = true;
                }
            } catch (Exception e) {
                log.error("Unable to read trusted_list.xml file.", e);
                Log.d(TAG, "Unable to read trusted_list.xml file.");
            }
        }
        return result;
    }

    /**
     * Removes only the first element whose mac and name both match, then rewrites the whole file;
     * when nothing matches, the file is left untouched.
     */
    public static void removeDeviceFromTrustedList(Context context, String deviceName, String deviceAddress) {
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {
                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/Device[@mac=" + xpathLiteral(deviceAddress) + " and @name=" + xpathLiteral(deviceName) + "]");
                Node nodeToRemove = (Node) xPathExpr.evaluate(xmlDocument, XPathConstants.NODE);
                if (nodeToRemove != null) {
                    nodeToRemove.getParentNode().removeChild(nodeToRemove);
                    saveTrustedList(context);
                }
            } catch (Exception e) {
                log.error("Unable to remove device from trusted_list.xml file.", e);
                Log.d(TAG, "Unable to remove device from trusted_list.xml file.");
            }
        }
    }

    /**
     * Deletes every child element of the root and saves once after the loop; text nodes such as
     * whitespace between elements are kept.
     */
    public static void clearTrustedDeviceList(Context context) {
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/*");
                NodeList nodeList = (NodeList) xPathExpr.evaluate(xmlDocument, XPathConstants.NODESET);
                if (nodeList != null) {
                    for (int i = 0; i < nodeList.getLength(); ++i) {
                        Element node = (Element) nodeList.item(i);
                        if (node != null) {
                            node.getParentNode().removeChild(node);
                        }
                    }
                    saveTrustedList(context);
                }
            } catch (Exception e) {
                log.error("Unable to clear trusted_list.xml file.", e);
                Log.d(TAG, "Unable to clear trusted_list.xml file.");
            }
        }
    }

    /**
     * Builds one TrustedDevice per child element of the root, in document order; a missing name or
     * mac attribute becomes an empty string, as DOM getAttribute returns "" for absent attributes.
     */
    public static List<TrustedDevice> getTrustedDeviceList(Context context) {
        List<TrustedDevice> trustedDevices = new ArrayList<TrustedDevice>();
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/*");
                NodeList nodeList = (NodeList) xPathExpr.evaluate(xmlDocument, XPathConstants.NODESET);
                if (nodeList != null) {
                    for (int i = 0; i < nodeList.getLength(); ++i) {
                        Element node = (Element) nodeList.item(i);
                        if (node != null) {
                            TrustedDevice trustedDevice = new TrustedDevice();
                            trustedDevice.setDeviceName(node.getAttribute("name"));
                            trustedDevice.setDeviceMacAddress(node.getAttribute("mac"));
                            trustedDevices.add(trustedDevice);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Unable to clear trusted_list.xml file.", e);
                Log.d(TAG, "Unable to clear trusted_list.xml file.");
            }
        }
        return trustedDevices;
    }

    /**
     * Counts all child elements of the root, whatever their tag; returns 0 when the lookup fails.
     */
    public static int getTrustedDeviceCount(Context context) {
        int trustedDeviceCount = 0;
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }

            try {

                XPathFactory xPathfactory = XPathFactory.newInstance();
                XPath xpath = xPathfactory.newXPath();
                XPathExpression xPathExpr = xpath.compile("/TrustedDevices/*");
                NodeList nodeList = (NodeList) xPathExpr.evaluate(xmlDocument, XPathConstants.NODESET);
                if (nodeList != null) {
                    trustedDeviceCount = nodeList.getLength();
                }
            } catch (Exception e) {
                log.error("Unable to read trusted_list.xml file.", e);
                Log.d(TAG, "Unable to read trusted_list.xml file.");
            }
        }
        return trustedDeviceCount;
    }

    /**
     * Adds nothing when an element with the same name and mac pair already exists, so repeated
     * calls do not create duplicates; otherwise it appends a Device element and saves.
     */
    public static void addDeviceToTrustedList(Context context, String deviceName, String deviceAddress) {
        if (DEBUG_MODE) {
            if (xmlDocument == null) {
                createTrustedListXml(context);
            }
            try {
                if (BleUtilities.isTrustedDevice(context, deviceName, deviceAddress)) {
                    return;
                }

                Element root = xmlDocument.getDocumentElement();
                Element element = xmlDocument.createElement("Device");
                element.setAttribute("name", deviceName);
                element.setAttribute("mac", deviceAddress);
                root.appendChild(element);

                saveTrustedList(context);
            } catch (Exception e) {
                log.error("Unable to add device to trusted_list.xml file.", e);
                Log.d(TAG, "Unable to add device to trusted_list.xml file.");
            }
        }
    }

    /**
     * Serializes the entire cached document with an identity Transformer over the file path,
     * replacing the previous contents; this is called after each change, so the file follows the
     * in-memory copy.
     */
    private static void saveTrustedList(Context context) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Result output = new StreamResult(new File(context.getFilesDir().getAbsolutePath() + File.separator + "trusted_list.xml"));
            Source input = new DOMSource(xmlDocument);
            transformer.transform(input, output);
        } catch (Exception e) {
            log.error("Unable to save trusted_list.xml file.", e);
            Log.d(TAG, "Unable to save trusted_list.xml file.");
        }
    }

    public static int getTimeStampInSeconds(long currentTimeMillis) {
        // Integer division drops the sub-second part: 1,500 ms gives 1.
        return (int) (currentTimeMillis / 1000L);
    }

    /**
     * Convert from long to 8 bytes
     */
    public static byte[] convertLongToBytes(long value) {
        // Big-endian: index 0 takes bits 56..63 and index 7 the lowest byte, so 0x0102 gives
        // {0,0,0,0,0,0,1,2}.
        byte[] bytes = new byte[(Long.SIZE / 8)];

        for (int i = 0; i < Long.SIZE / 8; i++)
            bytes[i] = (byte) (value >> (Long.SIZE - (i + 1) * 8));

        return bytes;
    }

    public static byte[] convertIntToBytes(int value) {
        byte[] bytes = new byte[(Long.SIZE / 8)];

        // Writes the int big-endian into indices 0..3, using shifts of 24, 16, 8 and 0.
        for (int i = 0; i < Integer.SIZE / 8; i++)
            bytes[i] = (byte) (value >> (Integer.SIZE - (i + 1) * 8));

        return bytes;
    }

    /**
     * Convert from 8 bytes to long
     */
    public static long convertBytesToLong(byte[] value) {
        long result = 0;
        // Any length other than 8 returns 0, which cannot be told apart from a real zero value.
        if (value.length != Long.SIZE / 8) {
            return result;
        }

        ByteBuffer buffer = ByteBuffer.allocate(Long.SIZE / 8);
        buffer.put(value);
        // flip resets the position to 0 so that getLong reads back the bytes just written;
        // ByteBuffer's default byte order is big-endian, matching convertLongToBytes.
        buffer.flip();
        result = buffer.getLong();
        return result;
    }

    public static int convertBytesToInt(byte[] value) {
        int result = 0;
        // Accepts exactly 4 bytes, read big-endian; any other length returns 0.
        if (value.length != Integer.SIZE / 8) {
            return result;
        }

        ByteBuffer buffer = ByteBuffer.allocate(Integer.SIZE / 8);
        buffer.put(value);
        buffer.flip();
        result = buffer.getInt();
        return result;
    }

    public static int convertByteToInt(byte value) {
        // %X formats a negative byte as its unsigned value, so the result is always in 0..255:
        // (byte)0xFF gives "FF", which gives 255.
        return Integer.parseInt(String.format("%X", value), 16);
    }

    public static int convertMmolToMgdl(double meas_mmol) throws ParseException {
        double meas_mg;
        // Multiplies by 18 and rounds to the nearest whole number: 5.5 gives 99, and 5.55 gives
        // 99.9, which becomes 100.
        meas_mg = meas_mmol * 18;
        meas_mg = Math.round(meas_mg);

        return (int) meas_mg;
    }

    /**
     * Uppercase lookup table indexed by a 4-bit value.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF removes sign extension; the high nibble is written first, so
            // {(byte)0xC8, 0x0A} gives "C80A" with no separators, unlike
            // convertHexByteArrayToString.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Expects an even number of hex digits; each pair becomes one byte with the first digit as
        // the high nibble, so "C80A" gives {0xC8, 0x0A}.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }


    public static boolean isAppIsInBackground(Context context) {
        // Assumed to be in the background until a process with foreground importance lists this
        // app's package.
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        try {


            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            //If your app is the process in foreground, then it's not in running in background
                            isInBackground = false;
                        }
                    }
                }
            }


        } catch (Exception e) {
            // Any exception during the scan is logged at debug level, and the flag keeps the value
            // it had reached.
            log.debug(TAG + " " + e.getMessage());
        }
        return isInBackground;
    }


    /**
     * Uses the logger passed in rather than the class logger. The wrong-passkey dialog opens only
     * when the name and address are both non-null, the name is in the pairing-key list, and the
     * bond state is BOND_NONE; every other case is just logged.
     */
    public static void alertOnBondNone(Context context, BluetoothDevice bluetoothDevice, Logger log) {
        try {
            if (null != bluetoothDevice.getName() && null != bluetoothDevice.getAddress()) {
                if (isDeviceSupportsPairingKey(bluetoothDevice.getName())) {
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        log.info(TAG + " " + "alertOnBondNone - Ble device (" + bluetoothDevice.getName() + ") have pairing/pass key");
                        context.startActivity(getWrongPasskeyIntent(context, bluetoothDevice.getName()));
                    } else {
                        log.info(TAG + " " + "alertOnBondNone - Bond State:" + bluetoothDevice.getBondState());
                    }
                } else {
                    log.info(TAG + " " + "alertOnBondNone - Ble device (" + bluetoothDevice.getName() + ") does not have pairing/pass key");
                }
            } else {
                log.info(TAG + " " + "alertOnBondNone - bluetoothDevice Name or Address is null, Bond State:" + bluetoothDevice.getBondState());
            }
        } catch (Exception e) {
            log.error(TAG + " " + "alertOnBondNone - error:" + e);
        }
    }

    public static boolean isDeviceSupportsPairingKey(String deviceName) {
        // Membership test of the exact device name against the list returned by BleConstants.
        return BleConstants.getPairingKeySupportDeviceList().contains(deviceName);
    }

    public static Intent getWrongPasskeyIntent(Context context, String deviceName) {
        Intent alertIntent = new Intent(context, ActivityWrongPasskeyDialog.class);
        // NEW_TASK lets the activity start from a non-Activity context such as a service;
        // EXCLUDE_FROM_RECENTS keeps the dialog out of the recent-apps list.
        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        alertIntent.putExtra("deviceName", deviceName);
        return alertIntent;
    }

    public static double convertMgdlToMmol(double result) {
        // The value is truncated toward zero before dividing and the quotient is not rounded:
        // 100.9 gives 100 / 18, about 5.556.
        int j = (int) result;

        return (double) j / 18;

    }

    public static long getTimeStampInMilliSeconds(int seconds) {
        // Widening to long before multiplying keeps large second counts from overflowing int, e.g.
        // 2,000,000,000 s gives 2,000,000,000,000 ms.
        return (long) seconds * 1000;
    }

}
