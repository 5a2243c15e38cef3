/*
 * Keeps an in-memory trail of log entries, forwards each entry to Android's Log, and persists the
 * trail to disk. Each recording call appends three strings (timestamp, tag, message) to one shared
 * static list. save() turns complete triples into logdump.xml, and getLogDump() reads that file
 * back as separator-joined lines. dumpLogsToTextFile() separately captures the system logcat
 * buffer into logcat.txt. Both files go to the directory given to setLogFilePath, or to an
 * NxpLogdump folder on external storage when none is set.
 */
package com.ralvelor.nfclib.utils;

import android.os.Environment;
import android.util.Log;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class NxpLogUtils implements ILogger {

	private static File storageDir = null;
	/**
	 * Flat list read in strides of three: index 3k is the timestamp, 3k+1 the tag, 3k+2 the
	 * message; nothing in this class removes entries, so each save writes everything recorded so
	 * far.
	 */
	private static ArrayList<String> logRecords = new ArrayList<String>();
	/**
	 * Holds the custom directory with any trailing separator stripped; null means the
	 * external-storage default is used.
	 */
	private static String logFilePath = null;
	private static File logFile;
	/**
	 * Set only when dumpLogsToTextFile or save resolves the default directory, so getLogFilePath
	 * returns null until one of them has run without a custom path.
	 */
	private static String defaultLogPath = null;

	// Shared by the info, verbose, warn and wtf loggers and by enableLog/disableLog
	private static boolean logState = true;

	/**
	 * These two flags are read only by isLoggingEnabled; the static loggers do not consult them.
	 */
	private static boolean warningEnabled = true;
	private static boolean errorEnabled = true;

	/**
	 * Joins timestamp to tag in each line returned by getLogDump.
	 */
	public final static String LOG_SEPARATOR_FIRST = "*+*";
	/**
	 * Joins tag to message in each line returned by getLogDump.
	 */
	public final static String LOG_SEPARATOR_SECOND = "*-*";

	static {
		// Puts recording into the on state when the class is loaded.
		NxpLogUtils.enableLog();
	}

	/**
	 * path must be non-null, because lastIndexOf is called on it directly.
	 */
	public static void setLogFilePath(String path) {
		logFilePath = path;
		// Strips one trailing separator so callers can append File.separator: "/sdcard/logs/"
		// becomes "/sdcard/logs". A backslash is checked only when the path has no "/", so
		// "C:\logs\" becomes "C:\logs".
		if (path.lastIndexOf("/") != -1) {
			if (logFilePath.lastIndexOf("/") == (logFilePath.length() - 1)) {
				logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
			}
		} else {
			if (logFilePath.lastIndexOf("\\" ) != -1) {
				if (logFilePath.lastIndexOf("\\") == (logFilePath.length() - 1)) {
					logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
				}
			}
		}
	}

	public static String getLogFilePath() {
		String logFilePathName = null;
		// Without a custom path, this falls back to the default directory recorded by the last
		// save or dump.
		if (logFilePath == null) {
			logFilePathName = defaultLogPath;
		} else {
			logFilePathName = logFilePath;
		}

		return logFilePathName;
	}

	public static void disableLog() {
		logState = false;
	}

	public static void enableLog() {
		logState = true;
	}

	public static void dumpLogsToTextFile() {
		File logDumpDirectory = null;
		try {
			if (logFilePath == null) {
				if (null == storageDir)
					storageDir = Environment.getExternalStorageDirectory();
				// Only the last directory level is created by mkdir below, so storageDir must
				// already exist.
				logDumpDirectory = new File(storageDir.getPath() + File.separator + "NxpLogdump");
				logFile = new File(logDumpDirectory, "/logcat.txt");
				defaultLogPath = logDumpDirectory.getAbsolutePath();
			} else {
				logDumpDirectory = new File(logFilePath);
				logFile = new File(logFilePath + File.separator + "/logcat.txt");
			}

			if (logDumpDirectory.exists() == false) {
				logDumpDirectory.mkdir();
			}

			if (logFile.exists() == false) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {

				}

			}
			// "logcat -d" prints the current log buffer and exits, so the read loop ends at end of
			// stream rather than blocking.
			Process proc = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bfreader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
			String line;
			StringBuilder logOutput = new StringBuilder();
			while ((line = bfreader.readLine()) != null) {
				// Lines are appended without a separator, so the file holds the buffer as one
				// continuous string.
				logOutput.append(line);
			}

			// Opened without append, so each dump replaces the previous logcat.txt.
			FileOutputStream fos = new FileOutputStream(logFile);
			try {
				// getBytes uses the platform default charset.
				fos.write(logOutput.toString().getBytes());
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Resolves the same directory as dumpLogsToTextFile but targets logdump.xml; any failure while
	 * writing is swallowed, so the caller gets no signal.
	 */
	public static void save() {
		File logDumpDirectory = null;
		if (logFilePath == null) {
			if (null == storageDir)
				storageDir = Environment.getExternalStorageDirectory();
			logDumpDirectory = new File(storageDir.getPath() + File.separator + "NxpLogdump");
			logFile = new File(logDumpDirectory, "/logdump.xml");
			defaultLogPath = logDumpDirectory.getAbsolutePath();
		} else {
			logDumpDirectory = new File(logFilePath);
			logFile = new File(logFilePath + File.separator + "/logdump.xml");
		}

		if (logDumpDirectory.exists() == false) {
			logDumpDirectory.mkdir();
		}

		if (logFile.exists() == false) {
			try {
				logFile.createNewFile();
			} catch (IOException e) {
			}
		}
		try {
			writeLogDumpXml();
		} catch (Exception e) {
		}

	}

	/**
	 * Method to generate xml version of all log
	 */
	private static void writeLogDumpXml() {
		try {

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.newDocument();
			// root element
			Element rootElement = doc.createElement("Root");
			doc.appendChild(rootElement);

			// Only complete triples are written: with 7 entries the loop runs for m = 0 and m = 3
			// and stops at 6 because 6 < 5 is false, so the lone seventh entry is skipped.
			for (int m = 0; m < logRecords.size() - 2; m += 3) {

				// One NxpNfcLib element per record, with TimeStamp, ClassName and RawBytes
				// children; getLogDump looks up exactly these tag names.
				Element NxpLogData = doc.createElement("NxpNfcLib");
				rootElement.appendChild(NxpLogData);

				Element TimeStamp = doc.createElement("TimeStamp");
				TimeStamp.appendChild(doc.createTextNode(String.valueOf(logRecords.get(m))));

				NxpLogData.appendChild(TimeStamp);

				Element ClassName = doc.createElement("ClassName");
				ClassName.appendChild(doc.createTextNode(String.valueOf(logRecords.get(m + 1))));
				NxpLogData.appendChild(ClassName);

				Element RawBytes = doc.createElement("RawBytes");
				RawBytes.appendChild(doc.createTextNode(String.valueOf(logRecords.get(m + 2))));
				NxpLogData.appendChild(RawBytes);

			}

			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();

			// The declared encoding, the indent flag and the four-space indent amount only shape
			// the printed XML; the element structure stays the same.
			transformer.setOutputProperty(OutputKeys.ENCODING, "ISO-8859-1");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "4");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource source = new DOMSource(doc);
			// Rewrites logdump.xml from scratch with the whole current list.
			try (FileWriter writer = new FileWriter(logFile)) {
				StreamResult result = new StreamResult(writer);
				transformer.transform(source, result);
			} catch (IOException e) {

			}

		} catch (TransformerException | ParserConfigurationException e) {
		}

	}

	public static ArrayList<String> getLogDump() {

		ArrayList<String> auditLogRecords = new ArrayList<String>();
		StringBuffer buffer = new StringBuffer();
		if (null == storageDir)
			storageDir = Environment.getExternalStorageDirectory();
		// Reads from the path set with setLogFilePath, or from the default external-storage folder
		// when no custom path is set.
		File logDumpDirectory = (logFilePath == null)
				? new File(storageDir.getPath() + File.separator + "NxpLogdump")
				: new File(logFilePath);
		try {
			File inputFile = new File(logDumpDirectory, "/logdump.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A missing or unreadable file ends in the catch below, so the method returns an empty
			// list.
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("NxpNfcLib");
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);

				Element eElement = (Element) nNode;
				Element timeStampElmt = (Element) eElement.getElementsByTagName("TimeStamp").item(0);

				// Each record becomes "time*+*tag*-*message" followed by the platform line
				// separator.
				buffer.append(timeStampElmt.getTextContent() + LOG_SEPARATOR_FIRST);

				Element classNameElmt = (Element) eElement.getElementsByTagName("ClassName").item(0);
				buffer.append(classNameElmt.getTextContent() + LOG_SEPARATOR_SECOND);

				Element rawBytesElmt = (Element) eElement.getElementsByTagName("RawBytes").item(0);
				buffer.append(rawBytesElmt.getTextContent());

				auditLogRecords.add(buffer + System.getProperty("line.separator"));

				// Clears the shared buffer so the next record does not carry this one's text.
				buffer.delete(0, buffer.length());
			}
		} catch (SAXException | ParserConfigurationException | IllegalArgumentException | IOException e) {
		}

		return auditLogRecords;

	}

	/**
	 * Both debug overloads discard their input and record nothing.
	 */
	public static void d(String tag, String msg) {
	}

	public static void d(String tag, String msg, Throwable t) {
	}

	/**
	 * The info, verbose, warn and wtf overloads with a message always forward to Log; only when
	 * logState is true do they also append a triple for save to write.
	 */
	public static void i(String tag, String msg) {
		if (logState) {
			Log.i(tag, msg);
			// Millisecond timestamp with hyphens between hour, minute, second and millisecond;
			// pattern letters are resolved with Locale.US.
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.i(tag, msg);
		}
	}

	public static void i(String tag, String msg, Throwable t) {
		if (logState) {
			Log.i(tag, msg, t);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.i(tag, msg, t);
		}
	}

	/**
	 * Error entries are recorded on every call, whatever logState holds.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
		logRecords.add(time);
		logRecords.add(tag);
		logRecords.add(msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
		String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
		logRecords.add(time);
		logRecords.add(tag);
		logRecords.add(msg);
	}

	public static void v(String tag, String msg) {
		if (logState) {
			Log.v(tag, msg);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.v(tag, msg);
		}
	}

	public static void v(String tag, String msg, Throwable t) {
		if (logState) {
			Log.v(tag, msg, t);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.v(tag, msg, t);
		}
	}

	public static void w(String tag, String msg) {
		if (logState) {
			Log.w(tag, msg);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.w(tag, msg);
		}
	}

	/**
	 * Neither forwards to Log nor records unless Log.isLoggable allows WARN for this tag.
	 */
	public static void w(String tag, Throwable t) {
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, t);
		}

	}

	public static void w(String tag, String msg, Throwable t) {
		if (logState) {
			Log.w(tag, msg, t);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.w(tag, msg, t);
		}
	}

	public static void wtf(String tag, String msg) {
		if (logState) {
			Log.wtf(tag, msg);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.wtf(tag, msg);
		}

	}

	/**
	 * Forwards the throwable only; no triple is recorded.
	 */
	public static void wtf(String tag, Throwable t) {
		Log.wtf(tag, t);

	}

	public static void wtf(String tag, String msg, Throwable t) {
		if (logState) {
			Log.wtf(tag, msg, t);
			String time = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS", Locale.US).format(new java.util.Date());
			logRecords.add(time);
			logRecords.add(tag);
			logRecords.add(msg);
		} else {
			Log.wtf(tag, msg, t);
		}
	}

	@Override
	public void disableLogging(LogLevel level) {

		// INFO and DEBUG both clear the same logState flag, so disabling either stops recording
		// for the info, verbose, warn and wtf loggers.
		switch (level) {
		case INFO: {
			logState = false;
			break;
		}
		case DEBUG: {
			disableLog();
			break;
		}
		case WARNING: {
			warningEnabled = false;
			break;
		}
		case ERROR:{
			errorEnabled = false;
		}
		default:
			break;
		}

	}

	@Override
	public void enableLogging(LogLevel level) {
		switch (level) {
		case INFO: {
			logState = true;
			break;
		}
		case DEBUG: {
			enableLog();
			break;
		}
		case WARNING: {
			warningEnabled = true;
			break;
		}
		case ERROR:{
			errorEnabled = true;
			break;
		}

			default:
			break;
		}

	}

	@Override
	public boolean isLoggingEnabled(LogLevel level) {

		// DEBUG has no case and reaches the final return, so it always reports false.
		switch (level) {
		case INFO: {
			return logState;
		}
		case WARNING: {
			return warningEnabled;
		}
		case ERROR:{
			return errorEnabled;
		}

			default:
			break;
		}
		return false;
	}

	@Override
	public void logBinaryValue(LogLevel level, String tag, byte[] data) {
	}

	@Override
	public void logHexValue(LogLevel level, String tag, byte[] data) {
	}

	@Override
	public void logAsciiValue(LogLevel level, String tag, byte[] data) {
	}

	@Override
	public void log(LogLevel level, String tag, String msg) {

		// DEBUG produces no output; nothing here is added to the recorded list, so save never sees
		// these messages.
		switch (level) {
		case INFO: {
			Log.i(tag, msg);
			break;
		}
		case DEBUG: {
			break;
		}
		case WARNING: {
			Log.w(tag, msg);
			break;
		}
		case ERROR: {
			Log.e(tag, msg);
			break;
		}

		default:
			break;
		}

	}

	@Override
	public void log(LogLevel level, String tag, String msg, Throwable t) {

		// Every level is first written at debug level, then repeated at its own level; the
		// throwable is not passed to either call.
		Log.d(tag, msg);

		switch (level) {
		case INFO: {
			Log.i(tag, msg);
			break;
		}
		case DEBUG: {
			break;
		}
		case WARNING: {
			Log.w(tag, msg);
			break;
		}
		case ERROR: {
			Log.e(tag, msg);
			break;
		}

		default:
			break;
		}

	}

}
