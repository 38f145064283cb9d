/*
 * Collects static helpers used across the app: text from SOAP values, dates converted between
 * server, SQLite and display forms, MD5 ids, stream reading, downloads, and scraping of server
 * HTML pages. Network helpers get their clients from getClient, which adds preemptive basic
 * authentication with the Prefs credentials, and then scan responses line by line for fixed
 * markers. Date parsing runs through getCalendar; when the long server format fails, it retries
 * through recoverDateTakeTwo and then recoverDate. fromJiraFormat depends on getTimeZoneSuffix,
 * whose offset is cached in sTimeZone and in the shared preferences. createFileIfNeeded and
 * hasIcon both treat a non-empty file in the download directory as already fetched.
 */
package com.evdefen.android.apps.evdefen;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.evdefen.android.apps.evdefen.connect.RemoteException;
import com.evdefen.android.apps.evdefen.ssl.MyHttpClient;
import com.evdefen.android.apps.jira.lite.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.kobjects.base64.Base64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * String and general utilities.
 * 
 */
public class StringUtils {
	/** Views for tasks. */
	public static final LinkedHashMap<String, Integer> sIconLookup = new LinkedHashMap<String, Integer>();
	static {
		// Keys are the lowercase names that getIcon accepts; the map keeps insertion order, and
		// getIconName relies on that order to return the first key for a drawable id.
		sIconLookup.put("all", R.drawable.all);
		sIconLookup.put("assigned", R.drawable.assigned);
		sIconLookup.put("evdefen", R.drawable.evdefen_medium);
		sIconLookup.put("component", R.drawable.component);
		sIconLookup.put("create", R.drawable.create);
		sIconLookup.put("due", R.drawable.due);
		sIconLookup.put("filter", R.drawable.filter);
		sIconLookup.put("priority", R.drawable.priority);
		sIconLookup.put("project", R.drawable.project);
		sIconLookup.put("reported", R.drawable.reported);
		sIconLookup.put("resolved", R.drawable.resolved);
		sIconLookup.put("star", R.drawable.star_big);
		sIconLookup.put("unread", R.drawable.unread);
		sIconLookup.put("updated", R.drawable.updated);
		sIconLookup.put("user", R.drawable.user);
		sIconLookup.put("version", R.drawable.version);
		sIconLookup.put("vote", R.drawable.vote);
		sIconLookup.put("watch", R.drawable.watch);
	}

	/** Empty string */
	public static final String EMPTY = "";

	/** Newline */
	public static final String NEW_LINE = "\n";

	/** Single space string */
	public static final String SPACE = " ";

	/** Unresolved assignee */
	public static final String ANONYMOUS = "Anonymous";

	/**
	 * Boundary named in the Content-Type header that createSubtask sends; a multipart body posted
	 * with that header must be delimited by this same string.
	 */
	public static final String FORM_BOUNDARY = "----WebKitFormBoundarytiOn1zckMyFOM7uv";

	/** Subtask issue type */
	public static final String SUBTASK = "Sub-task";

	/** Delimiter for db */
	public static final String DELIMITER = "<||>";

	/** Escaped delimiter */
	public static final String ESCAPED_DELIMITER = "<\\|\\|>";

	/** Coma */
	public static final String COMA = ",";

	/** Text color - black */
	public static final int BLACK_NORMAL = 0xFF000000;

	/** Light text color - black */
	public static final int BLACK_FADED = 0xFF444444;

	/** Text color - green */
	public static final int GREEN_NORMAL = Color.parseColor("#339933");

	/** Light text color - green */
	public static final int GREEN_FADED = Color.parseColor("#99CC99");

	/** Light text color - blue */
	public static final int BLUE_FADED = Color.parseColor("#9999FF");

	/** Text color - blue */
	public static final int BLUE_NORMAL = Color.parseColor("#0000FF");

	/** Fade out header with this color */
	public static final int FADE_OUT = Color.parseColor("#99FFFFFF");

	/** One day... */
	public static final long DAY_MS = 1000 * 60 * 60 * 24;

	/** One week... */
	public static final long WEEK_MS = DAY_MS * 7;

	/** Two weeks... */
	public static final long TWO_WEEK_MS = WEEK_MS * 2;

	/** Four weeks... */
	public static final long FOUR_WEEK_MS = WEEK_MS * 4;

	/** One hour... */
	public static final long HOUR_MS = 1000 * 60 * 60;

	/** One minute */
	public static final long MINUTE_MS = 1000 * 60;

	/** One second */
	public static final long SECOND_MS = 1000;

	/** Due date format for subtasks */
	public static final SimpleDateFormat SUBTASK_DATE_FORMAT = new SimpleDateFormat("dd/MMM/yy");

	/** Format for our sqlite format */
	public static final SimpleDateFormat SQL_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/** Custom JIRA date format with the zone at the end */
	public static final SimpleDateFormat JIRA_CUSTOM_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z");

	/** JIRA date format, e.g. Wed Jul 21 19:51:21 GMT-00:00 2010 */
	public static final SimpleDateFormat JIRA_DATE_FORMAT = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy");

	/** Short JIRA date format starting with the year */
	public static final SimpleDateFormat JIRA_XML_DATE_FORMAT_SHORT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

	/** JIRA SOAP format */
	public static final SimpleDateFormat JIRA_SOAP_DATE_FORMAT_SERVER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

	/** User date formats */
	public static final SimpleDateFormat USER_DATE_FORMAT_24HR = new SimpleDateFormat("MMM dd yyyy HHmm");
	/**
	 * Same as the 24-hour pattern above but with a 12-hour clock and an AM/PM marker; like every
	 * format here it is one shared static instance.
	 */
	public static final SimpleDateFormat USER_DATE_FORMAT_12HR = new SimpleDateFormat("MMM dd yyyy hh:mm aaa");

	/** Cached offset of the JIRA server's time zone */
	static String sTimeZone = null;

	/**
	 * Shorthand for getString with an empty replacement, so null becomes an empty string instead
	 * of null.
	 */
	public static String getString(Object object) {
		return getString(object, "");
	}

	/**
	 * Turns SOAP result values into text. Null gives emptyReplacement, and a Vector gives its
	 * items in brackets, each converted recursively with an empty replacement. A SOAP object named
	 * String is read from its empty and bytes properties. Anything else, including a String object
	 * whose bytes property is not a primitive, falls back to toString.
	 */
	public static String getString(Object object, String emptyReplacement) {
		String out;
		if (object == null) {
			out = emptyReplacement;
		} else if (object instanceof Vector<?>) {
			Vector<?> v = (Vector<?>) object;
			StringBuffer sb = new StringBuffer();
			sb.append("[");
			int size = v.size();
			for (int i = 0; i < size; i++) {
				Object item = v.get(i);
				sb.append(getString(item) + ", ");
			}
			// Removes the trailing comma and space left by the last item. For example, items a and
			// b build "[a, b, ", which trims to "[a, b" before the closing bracket. An empty
			// Vector leaves only "[", of length 1, so it becomes "[]".
			int length = sb.length();
			if (length > 1) {
				sb.setLength(length - 2);
			}
			sb.append("]");
			out = sb.toString();
		} else {
			if (object instanceof SoapObject) {
				SoapObject so = (SoapObject) object;
				if (so.getName().equals("String")) {
					Object empty = so.getProperty("empty");
					// A String object flagged empty returns an empty string even when the caller
					// passed some other emptyReplacement.
					if (empty.toString().equals("true")) {
						return "";
					}

					Object bo = so.getProperty("bytes");
					if (bo instanceof SoapPrimitive) {
						SoapPrimitive sp = (SoapPrimitive) bo;
						// base64Binary bytes are decoded and turned into text with the platform
						// default charset; any other primitive is returned as its own text.
						if (sp.getName().equals("base64Binary")) {
							return new String(Base64.decode(sp.toString()));
						} else {
							return sp.toString();
						}
					}
				}
			}
			out = object.toString();
		}
		return out;
	}

	/**
	 * Formats as yyyy-MM-dd HH:mm:ss in the device's default zone for the SQLite columns, and null
	 * stays null; fromSqlString is the inverse.
	 */
	public static String toSqlString(Calendar calendar) {
		if (calendar == null) {
			return null;
		} else {
			return SQL_DATE_FORMAT.format(calendar.getTime());
		}
	}

	/**
	 * Formats a due date such as 21/Jul/10 for subtask use, and null passes through as null.
	 */
	public static String toDuedateString(Date date) {
		if (date == null) {
			return null;
		} else {
			return SUBTASK_DATE_FORMAT.format(date);
		}
	}

	/**
	 * Hashes username@server to an MD5 string
	 * 
	 * @param username
	 * @param server
	 * @return
	 */
	public static String getIdHash(String username, String server) {
		// Joining with @ means the same username on two servers yields two different ids.
		return getMd5Hash(username + "@" + server);
	}

	/**
	 * Hashes text to an MD5 hash
	 * 
	 * @param input
	 * @return
	 */
	public static String getMd5Hash(String input) {
		// Returns null only when MD5 is unavailable; that error is logged, not thrown.
		String hexInput = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5hash;
			// getBytes uses the platform default charset, so non-ASCII input hashes according to
			// that charset.
			md5.update(input.getBytes());
			md5hash = md5.digest();

			// BigInteger with signum 1 reads the digest as positive but drops leading zero digits,
			// so the loop pads back to 32 hex characters; for example, a digest whose first byte
			// is 0x0a gives 31 digits and gets one 0 added.
			hexInput = new BigInteger(1, md5hash).toString(16);
			while (hexInput.length() < 32) {
				hexInput = "0" + hexInput;
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e("Evdefen-log", e.getMessage(), e);
		}
		return hexInput;
	}

	/**
	 * Text search counts aren't supported.
	 * 
	 * @param query
	 * @return always -1
	 */
	public static int getTxtCount(String query) {
		return -1;
	}

	/**
	 * Posts the query as a form to the advanced issue navigator page and scrapes the total from
	 * the returned HTML. Every exception is logged and swallowed, so a non-200 status, no matching
	 * line or a parse failure all return -1.
	 */
	public static int getJqlCount(String query) {
		int count = -1;
		try {
			URI uri = new URI(Prefs.getServer() + "secure/IssueNavigator!executeAdvanced.jspa");
			HttpPost method = new HttpPost(uri);
			method.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Both form values are URL-encoded as UTF-8 to match the form Content-Type set above.
			StringEntity requestEntity = new StringEntity("jqlQuery=" + URLEncoder.encode(query, "UTF-8") + "&runQuery=true");
			method.setEntity(requestEntity);

			HttpResponse response = StringUtils.getClient(Prefs.getUsername(), Prefs.getPassword(), uri).execute(method);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				// Thrown here and caught just below, so the caller only sees -1.
				throw new RemoteException("Status Code: " + statusCode + " != 200");
			}

			InputStream is = response.getEntity().getContent();
			BufferedReader isr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			String findTotal = "<strong>";
			while ((line = isr.readLine()) != null) {
				line = line.trim();
				// Only the first trimmed line starting with Display is used, and the count is the
				// number inside its last strong element; for example, "Displaying issues
				// <strong>1</strong> to <strong>50</strong> of <strong>123</strong>" yields 123.
				if (!line.startsWith("Display")) {
					continue;
				}

				int end = line.length();
				end = line.lastIndexOf("</strong>", end);
				int start = line.lastIndexOf(findTotal, end);
				count = Integer.parseInt(line.substring(findTotal.length() + start, end));
				break;
			}
			is.close();
		} catch (Exception e) { // bail
			Log.e("Evdefen-log", e.getMessage(), e);
		}

		return count;
	}

	/**
	 * Builds a relative label: Today, Yesterday or Tomorrow; Coming plus the weekday for two to
	 * six days ahead; Next plus the weekday for seven to thirteen ahead; Last plus the weekday for
	 * two to six days back; otherwise month and day. For example, if today is Monday and calendar
	 * is Thursday of the same year, dayDiff is 3 and the result is Coming Thu. calendar must not
	 * be null.
	 */
	public static String getShortDate(Calendar calendar) {

		String dayOfWeek = new SimpleDateFormat("EEE").format(calendar.getTime());
		Calendar now = Calendar.getInstance();
		int calDay = calendar.get(Calendar.DAY_OF_YEAR);
		int nowDay = now.get(Calendar.DAY_OF_YEAR);
		// Days of the year are compared only within the same year; another year shows the date.
		int dayDiff = calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? calDay - nowDay : Integer.MAX_VALUE;
		if (dayDiff == 0) {
			return "Today";
		} else if (dayDiff == -1) {
			return "Yesterday";
		} else if (dayDiff == 1) {
			return "Tomorrow";
		} else if (0 < dayDiff && dayDiff < 7) {
			return "Coming " + dayOfWeek;
		} else if (7 <= dayDiff && dayDiff < 14) {
			return "Next " + dayOfWeek;
		} else if (-7 < dayDiff && dayDiff < 0) {
			return "Last " + dayOfWeek;
		} else {
			return new SimpleDateFormat("MMM d").format(calendar.getTime());
		}
	}

	/**
	 * Same as the two-argument form with the time shown.
	 */
	public static String toUserString(Calendar calendar) {
		return toUserString(calendar, true);
	}

	/**
	 * Picks a SimpleDateFormat pattern relative to now; quoted words in the patterns print as
	 * literal text. A different year shows the year. In the same year, today and yesterday keep
	 * the time, while two days back, the rest of the past week and the week before become labels
	 * without time even when showTime is true. Future dates other than today use month and day.
	 * Null returns null.
	 */
	public static String toUserString(Calendar calendar, boolean showTime) {
		String userString;
		if (calendar == null) {
			return null;
		}

		Calendar now = Calendar.getInstance();
		String format;
		if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
			format = "MMM d yyyy" + (showTime ? " hh:mm aaa" : "");
		} else {
			int calDay = calendar.get(Calendar.DAY_OF_YEAR);
			int nowDay = now.get(Calendar.DAY_OF_YEAR);
			int dayDiff = calDay - nowDay;
			if (dayDiff == 0) {
				format = "'Today'" + (showTime ? " hh:mm aaa" : "");
			} else if (dayDiff == -1) {
				format = "'Yesterday'" + (showTime ? " hh:mm aaa" : "");
			} else if (dayDiff == -2) {
				format = "'Day before yesterday'";
			} else if (-7 < dayDiff && dayDiff < 0) {
				// Four or more E letters print the full weekday name, so this gives for example
				// Last Wednesday.
				format = "'Last' EEEEEE";
			} else if (-14 < dayDiff && dayDiff <= -7) {
				// Covers seven to thirteen days back; anything older falls through to month and
				// day.
				format = "'Last Week'";
			} else {
				format = "MMM d" + (showTime ? " hh:mm aaa" : "");
			}
		}

		SimpleDateFormat df = new SimpleDateFormat(format);
		userString = df.format(calendar.getTime());

		return userString;
	}

	/**
	 * Returns the full printStackTrace output, causes included, as text. If that fails, the
	 * failure message is returned instead, so the result is never null; a null argument also ends
	 * up as that message.
	 */
	public static String getStackTrace(Throwable aThrowable) {
		String errorText;
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			aThrowable.printStackTrace(pw);
			errorText = sw.toString();
			pw.close();
			sw.close();
		} catch (Exception e) {
			errorText = "getStackTrace failed: " + e;
		}
		return errorText;
	}

	/**
	 * Inverse of toSqlString. A value that fails to parse returns a calendar still set to the
	 * current time, since getCalendar runs no recovery for this format.
	 */
	public static Calendar fromSqlString(String raw) {
		return getCalendar(raw, SQL_DATE_FORMAT);
	}

	/**
	 * Upper-cases only the first character using the default locale; an empty string throws
	 * StringIndexOutOfBoundsException, and null throws NullPointerException.
	 */
	public static String capitalize(String in) {
		String out = in.substring(0, 1).toUpperCase();
		out += in.substring(1);
		return out;
	}

	/**
	 * Used to check if we've already downloaded an artifact.
	 * 
	 * @param filename
	 * @return absolute path if the file hasn't been filled yet, null
	 *         otherwise
	 * @throws IOException
	 */
	public static String createFileIfNeeded(String filename) throws IOException {
		// The name is resolved inside the download directory; createNewFile throws IOException if
		// any parent directory in it does not exist.
		File file = new File(EvdefenApp.sDownloadDirPath, filename);

		// An empty file acts as a placeholder: it is created before a download starts, and if a
		// download fails and leaves it empty, a later call returns its path again so the download
		// can be retried.
		if (!file.exists()) {
			file.createNewFile();
		} else if (file.length() > 0) {
			return null;
		} // else it's an empty file so try and save to it
		return file.getAbsolutePath();
	}

	/**
	 * Input "title (AB-1)" or "AB-1: title"; returns the id
	 * 
	 * @param string
	 * @return
	 */
	public static String extractId(String string) {
		// For example, "Fix login (AB-1)" and "AB-1: Fix login" both give AB-1. Input that neither
		// ends with a parenthesis nor contains a colon makes indexOf return -1, and substring
		// throws.
		if (string == null) {
			return null;
		}

		String out;
		if (string.endsWith(")")) {
			// lastIndexOf is used so that parentheses inside the title do not split the id.
			out = string.substring(string.lastIndexOf("(") + 1, string.lastIndexOf(")")).trim();
		} else {
			out = string.substring(0, string.indexOf(":"));
		}
		return out;
	}

	/**
	 * Input "title (AB-1)" or "AB-1: title"; returns the title
	 * 
	 * @param rest
	 * @return
	 */
	public static String extractRest(String rest) {
		if (rest == null) {
			return null;
		}
		String out;
		if (rest.endsWith(")")) {
			out = rest.substring(0, rest.lastIndexOf("(")).trim();
		} else {
			// Skips the colon and exactly one space after it, so "AB-1: Fix login" gives Fix
			// login; any other spacing shifts the cut.
			out = rest.substring(rest.indexOf(":") + 2);
		}
		return out;
	}

	/**
	 * Saves the stack trace
	 * 
	 * @param stackTrace
	 */
	public static void saveErrorFile(String stackTrace) {
		// Overwrites log.txt on every call because the stream is not opened in append mode, so
		// only the latest trace is kept, followed by a Timestamp in the SQL format.
		try {
			File file = new File(EvdefenApp.sRootDirPrefix, "log.txt");
			if (!file.exists()) {
				file.createNewFile();
			}
			FileOutputStream fw = new FileOutputStream(file);
			fw.write((stackTrace + "Timestamp: " + toSqlString(Calendar.getInstance())).getBytes());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Log.e("Evdefen-log", e.getMessage(), e);
		}
	}

	/**
	 * Download a file and then save it
	 * 
	 * @param uriString
	 * @param desiredName
	 */
	public static void downloadAndSaveFile(String uriString, String desiredName) {
		// Public entry point that starts the retry chain at step zero; errors are logged and never
		// thrown, and a file that already has content is left untouched.
		downloadAndSaveFile(uriString, desiredName, 0);
	}

	/**
	 * Only spaces are encoded, as %20; other characters that would need escaping pass through
	 * unchanged.
	 */
	public static String sanitizedUrl(String uriString) {
		return uriString.replace(" ", "%20");
	}

	/**
	 * tries counts the recovery steps: 0 for the given URL, 1 after cutting to the last embedded
	 * http URL, and 2 after moving the path onto the configured server's host. Each recursive call
	 * goes back through createFileIfNeeded, which finds the still-empty placeholder and returns
	 * its path again.
	 */
	private static void downloadAndSaveFile(String uriString, String desiredName, int tries) {
		try {
			String fullFilePath = createFileIfNeeded(desiredName);
			if (fullFilePath == null) {
				return; // file already downloaded!
			}

			URL url = new URL(sanitizedUrl(uriString));
			URLConnection urlCon = url.openConnection();
			String type = urlCon.getContentType();
			int contentLength = urlCon.getContentLength();
			// When the length or the type is missing, one more connection is opened before
			// deciding that the response is not a file.
			if (contentLength == -1 || type == null) {
				// try again
				Log.w("Evdefen-log", "Trying again: " + uriString + ", no conent length: " + contentLength + " " + type);
				urlCon = url.openConnection();
				type = urlCon.getContentType();
				contentLength = urlCon.getContentLength();
			}

			// perhaps the content is actually wrong and we need to navigate the url a bit..
			if (contentLength == -1 || (type != null && type.startsWith("text/"))) {
				// Step 0 handles a URL with another http inside it, such as a link ending in a
				// second full URL, by cutting to that inner URL. nthHttp greater than 0 means a
				// second http appears after the start; if there is none, control falls straight
				// into step 1.
				if (tries == 0) { // 1st simple reformating
					int nthHttp = uriString.lastIndexOf("http");
					if (nthHttp > 0) {
						uriString = uriString.substring(nthHttp);
						Log.w("Evdefen-log", "Trying: " + uriString);
						// Returning right after the recursive call keeps this call from also
						// reaching the error below.
						downloadAndSaveFile(uriString, desiredName, 1);
						return;
					}
					tries = 1;
				}
				// Step 1 applies when the host differs from the configured server: it retries with
				// the server base followed by this URL's path, dropping any query string. On the
				// server's own host, or at step 2, the IOException below ends the attempt and is
				// logged.
				if (tries == 1) { // try the server version of the url
					String server = Prefs.getServer();
					URL serverUrl = new URL(server);
					String host = url.getHost();
					if (!host.equals(serverUrl.getHost())) {
						uriString = server + url.getPath();
						Log.w("Evdefen-log", "Trying: " + uriString);
						downloadAndSaveFile(uriString, desiredName, 2);
						return;
					}
				}
				// else bail
				throw new IOException("Not binary file: " + uriString + " " + contentLength + " " + type);
			}

			InputStream raw = urlCon.getInputStream();
			// Reads exactly the advertised length; a short stream throws, and the placeholder
			// stays empty so a later call can retry.
			byte[] data = getDataFromInputStream(raw, contentLength);

			FileOutputStream fw = new FileOutputStream(fullFilePath);
			fw.write(data);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			Log.e("Evdefen-log", e.getMessage(), e);
		}
	}

	/**
	 * Converts input stream to output string
	 * 
	 * @param is
	 * @return
	 * @throws IOException
	 */
	public static String getInputStreamAsString(InputStream is) throws IOException {
		// Reads to end of stream in 256-byte chunks, closes the stream, and decodes the bytes with
		// the platform default charset.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int BUFFER_SIZE = 256;
		byte[] buf = new byte[BUFFER_SIZE];
		int rd;
		while ((rd = is.read(buf, 0, BUFFER_SIZE)) != -1) {
			bos.write(buf, 0, rd);
		}
		bos.flush();
		buf = bos.toByteArray();
		is.close();
		return new String(buf);
	}

	/**
	 * Read an input stream
	 */
	public static byte[] getDataFromInputStream(InputStream raw, int contentLength) throws IOException {
		// Reads at most contentLength bytes, capping each read so nothing past that length is
		// consumed, and closes raw before checking the count. A zero length gives an empty array;
		// a negative length such as -1 reads nothing and then throws, because 0 differs from it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int totalBytesRead = 0;
		int currentBytesRead = 0;
		while (totalBytesRead < contentLength) {
			currentBytesRead = raw.read(buf, 0, Math.min(buf.length, contentLength - totalBytesRead));
			if (currentBytesRead == -1) {
				break;
			}
			bos.write(buf, 0, currentBytesRead);
			totalBytesRead += currentBytesRead;
		}
		raw.close();

		if (totalBytesRead != contentLength) {
			throw new IOException("Only read " + totalBytesRead + " bytes; Expected " + contentLength + " bytes");
		}
		return bos.toByteArray();
	}

	/**
	 * Creates a subtask through the web form in two requests. First, a GET of the create page with
	 * credentials yields session cookies and the form token. Then a multipart POST of reqEntity,
	 * plus the token, project, parent and type, goes to the details page carrying those cookies.
	 * The new key is cut from the result page title between the first # and the next ]. Returns an
	 * empty string if no line ends with </title>. RemoteException passes through unchanged, and
	 * any other exception is wrapped in one.
	 */
	public static String createSubtask(MultipartEntity reqEntity, String pid, String parentId, String issueType) throws RemoteException {
		try {
			URI uri = new URI(Prefs.getServer() + "secure/CreateSubTaskIssue.jspa?parentIssueId=" + parentId + "&pid=" + pid + "&issuetype=" + issueType);
			HttpGet getMethod = new HttpGet(uri);
			HttpResponse atlResponse = getClient(Prefs.getUsername(), Prefs.getPassword(), uri).execute(getMethod);
			int atlStatusCode = atlResponse.getStatusLine().getStatusCode();
			if (atlStatusCode != 200) {
				throw new RemoteException("Get Atl Status Code: " + atlStatusCode + " != 200");
			}
			String cookie = "";
			// The text Path=/ is removed from each Set-Cookie value, and the values are appended
			// one after another into the single string sent back as the POST's Cookie header.
			for (Header cookieHeader : atlResponse.getHeaders("Set-Cookie")) {
				String value = cookieHeader.getValue();
				value = value.replace("Path=/", "");
				cookie += value;
			}

			InputStream is = atlResponse.getEntity().getContent();
			BufferedReader isr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			// Lines are not trimmed here, so the token line must start with this exact tag; if no
			// line matches, the token part is sent empty.
			String findAtl = "<meta id=\"atlassian-token\" name=\"atlassian-token\" content=\"";
			String atl = EMPTY;
			while ((line = isr.readLine()) != null) {
				if (!line.startsWith(findAtl)) {
					continue;
				}

				int start = findAtl.length();
				int end = line.indexOf("\"", start);
				atl = line.substring(start, end);
				break;
			}
			is.close();

			URI postUri = new URI(Prefs.getServer() + "secure/CreateSubTaskIssueDetails.jspa");
			HttpPost postMethod = new HttpPost(postUri);
			// The header fixes FORM_BOUNDARY, so reqEntity must have been built with that same
			// boundary for the server to split its parts.
			postMethod.addHeader("Content-Type", "multipart/form-data; boundary=" + FORM_BOUNDARY);
			postMethod.addHeader("Cookie", cookie);

			// These parts are added to the caller's own entity, so that entity is changed by this
			// call.
			reqEntity.addPart("atl_token", new StringBody(atl));
			reqEntity.addPart("pid", new StringBody(pid));
			reqEntity.addPart("parentIssueId", new StringBody(parentId));
			reqEntity.addPart("issuetype", new StringBody(issueType));
			reqEntity.addPart("Create", new StringBody("Create"));
			postMethod.setEntity(reqEntity);

			// No credentials are set on this client here, so the POST carries only the cookies
			// copied from the GET.
			HttpResponse response = new MyHttpClient().execute(postMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new RemoteException("Status Code: " + statusCode + " != 200");
			}

			is = response.getEntity().getContent();
			BufferedReader result = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String ends = "</title>";
			String issueKey = "";
			while ((line = result.readLine()) != null) {
				if (!line.endsWith(ends)) {
					continue;
				}

				// If indexOf returns -1, start becomes 0, meaning the title has no # and creation
				// failed; for example, a title line holding [#AB-12] gives AB-12.
				int start = line.indexOf("#") + 1;
				if (start == 0) {
					throw new RemoteException("<Beta Feature> Failed to create subtask!");
				}
				int end = line.indexOf("]", start);
				issueKey = line.substring(start, end);
				break;
			}
			is.close();

			return issueKey;
		} catch (RemoteException re) {
			throw re;
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * Convert the inputstream to a String
	 * 
	 * @param is
	 * @return
	 * @throws IOException 
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		// Reads as UTF-8 line by line and ends every line, including the last, with a newline. The
		// stream is closed even if reading fails, and a null stream gives an empty string.
		String out;
		if (is != null) {
			StringBuilder sb = new StringBuilder();
			String line;

			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
			} finally {
				is.close();
			}
			out = sb.toString();
		} else {
			out = "";
		}

		return out;
	}

	/**
	 * Returns a client with preemptive auth
	 * @param username
	 * @param password
	 * @param uri
	 * @return
	 * @throws URISyntaxException
	 */
	public static HttpClient getClient(final String username, final String password, URI uri) throws URISyntaxException {
		// Runs before each request. While no auth scheme has been chosen, it looks up credentials
		// for the target host and port and installs Basic auth, so the Authorization header goes
		// out on the first request instead of waiting for a 401 challenge.
		HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
				AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
				CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
				HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				if (authState.getAuthScheme() == null) {
					AuthScope authScope = new AuthScope(targetHost.getHostName(), targetHost.getPort());
					Credentials creds = credsProvider.getCredentials(authScope);
					if (creds != null) {
						authState.setAuthScheme(new BasicScheme());
						authState.setCredentials(creds);
					}
				}
			}
		};
		DefaultHttpClient client = new MyHttpClient();
		// Credentials are scoped to the URI's host and port. A URI without an explicit port has
		// port -1, which AuthScope treats as any port, and requests to another host find no
		// credentials.
		client.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort(), AuthScope.ANY_REALM), new UsernamePasswordCredentials(username, password));
		// Index 0 places the interceptor first in the chain, so the auth state is set before the
		// interceptors that write request headers run.
		client.addRequestInterceptor(preemptiveAuth, 0);
		return client;
	}

	/**
	 * Downloads an attachment from jira and saves it together with a .mime file
	 * 
	 * @param file
	 * @param mime
	 * @param username
	 * @param password
	 * @param path
	 * @throws RemoteException
	 */
	public static void downloadAttachmentFile(File file, String mime, String username, String password, String path) 
			throws RemoteException {
		// Writes the response body to file, then writes the mime string to a sibling file named
		// after the canonical path plus .mime. A non-200 status, an unknown length and any I/O
		// error all surface as RemoteException.
		try {
			path = StringUtils.sanitizedUrl(path);
			URI uri = new URI(path);
			HttpClient client = getClient(username, password, uri);

			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new RemoteException("Status Code: " + statusCode + " != 200");
			}
			HttpEntity entity = response.getEntity();
			// The entity length is a long cast to int. An unknown length is -1 and is rejected
			// below, because getDataFromInputStream needs the exact size.
			int contentLength = (int) entity.getContentLength();
			if (contentLength == -1) {
				throw new RemoteException("No content length");
			}
			byte[] data = getDataFromInputStream(entity.getContent(), contentLength);
			FileOutputStream fw = new FileOutputStream(file);
			fw.write(data);
			fw.flush();
			fw.close();

			// The canonical path resolves . and .. segments, so the .mime name follows the real
			// location of file.
			fw = new FileOutputStream(file.getCanonicalPath() + ".mime");
			fw.write(mime.getBytes());
			fw.flush();
			fw.close();
		} catch (Exception e) {
			throw new RemoteException(e);
		}
	}

	/**
	 * The TimeZone of the JIRA server. Uses the value saved in the shared
	 * preferences if there is one. If not, it queries JIRA and if it can't get
	 * it from JIRA, it returns +0000 without caching it.
	 * 
	 * Fragile: if the user changes this one, may break the parsing...
	 * 
	 * @return Current jira server's offset, or +0000
	 */
	public static String getTimeZoneSuffix() {
		// Three sources are tried in order: the static cache, the shared preferences, then the
		// server through Updater.getTimeZone. A value from the server is stored in both caches. A
		// failure reports an event, logs, and returns +0000 without caching it, so the next call
		// asks the server again.
		if (sTimeZone == null) {
			sTimeZone = EvdefenApp.sSharedPrefs.getString(Prefs.TIMEZONE_V1, null);
			if (sTimeZone == null) {
				try {
					sTimeZone = Updater.getTimeZone();
					EvdefenApp.sSharedPrefs.edit().putString(Prefs.TIMEZONE_V1, sTimeZone).commit();
				} catch (Exception e) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("error", e.getMessage());
					FlurryEvent.onEvent("onServerInfoFailed", data);
					Log.e("Evdefen-log", e.getMessage(), e);
					return "+0000";
				}
			}
		}

		return sTimeZone;
	}

	/**
	 * Chooses a format from the shape of the text: ending in a letter means the SOAP form,
	 * starting with a digit means the short yyyy-MM-dd form, and anything else the long
	 * weekday-first form. Empty or null input returns null.
	 */
	public static Calendar fromJiraFormat(String raw) {
		Calendar calendar = null;
		if (!TextUtils.isEmpty(raw)) {

			char first = raw.charAt(0);
			char last = raw.charAt(raw.length() - 1);
			if (Character.isLetter(last)) {
				// replace the first 'Z' with the server's offset
				String clean = raw.replaceFirst("Z", getTimeZoneSuffix());
				// For example, with suffix +0000, 2010-07-21T19:51:21.000Z becomes
				// 2010-07-21T19:51:21.000+0000, and the trailing Z in the pattern reads that as an
				// RFC 822 offset.
				calendar = getCalendar(clean, JIRA_SOAP_DATE_FORMAT_SERVER);
			} else if (Character.isDigit(first)) {
				calendar = getCalendar(raw, JIRA_XML_DATE_FORMAT_SHORT);
			} else {
				calendar = getCalendar(raw, JIRA_DATE_FORMAT);
			}
		}
		return calendar;
	}

	public static Calendar getCalendar(String raw, SimpleDateFormat format) {
		return getCalendar(raw, format, false);
	}

	/**
	 * Parses raw with format into a new Calendar, and null raw gives null. If parsing fails with
	 * any format other than JIRA_DATE_FORMAT, no recovery runs, the calendar keeps the current
	 * time and an onParsingError event is reported. For JIRA_DATE_FORMAT, the first failure
	 * (tryAgain false) goes to recoverDateTakeTwo, which calls back here with tryAgain true; a
	 * failure at that second level goes to recoverDate.
	 */
	public static Calendar getCalendar(String raw, SimpleDateFormat format, boolean tryAgain) {
		Calendar calendar;
		if (raw == null) {
			calendar = null;
		} else {
			calendar = Calendar.getInstance();
			try {
				Date date = format.parse(raw);
				calendar.setTime(date);
			} catch (ParseException e) {
				boolean failed = true;

				// SimpleDateFormat equals compares pattern and symbols, so another instance with
				// the same pattern also takes this path.
				if (format.equals(StringUtils.JIRA_DATE_FORMAT)) {
					Date date;
					if (tryAgain) {
						// only report a sample of the second failures
						failed = Math.random() < 0.1;
						date = recoverDate(raw);
					} else {
						// The first failure is not reported; reporting is left to the nested call,
						// which sends about one in ten of its failures.
						failed = false;
						date = recoverDateTakeTwo(raw);
					}

					if (date != null) {
						calendar.setTime(date);
						Log.i("Evdefen-log", "Recovered: " + toSqlString(calendar) + " was: " + e.getMessage());
					} else {
						Log.e("Evdefen-log", format.toPattern() + " " + raw + " - " + e.getMessage());
						// When this runs inside the nested call, the null makes
						// recoverDateTakeTwo's getTime throw, and that method catches it and
						// returns null.
						calendar = null;
					}
				}

				if (failed) {
					HashMap<String, String> data = new HashMap<String, String>();
					data.put("error", e.getMessage());
					data.put("time", raw);
					data.put("pattern", format.toPattern());
					// A null calendar gives a null recovered value here.
					data.put("recovered", toSqlString(calendar));
					FlurryEvent.onEvent("onParsingError", data);
				}
			}
		}
		return calendar;
	}

	public static Date recoverDateTakeTwo(String raw) {
		// Replaces the zone name, which is the token between the last two spaces, with a GMT
		// offset built from its raw offset (daylight saving ignored), then reparses with tryAgain
		// true. For example, in Wed Jul 21 19:51:21 EST 2010 the zone has raw offset -18000000 ms,
		// so hr 5 and min 0 give Wed Jul 21 19:51:21 GMT-05:00 2010. An unknown zone name resolves
		// to GMT and gives +00:00. Any failure returns null.
		try {
			Log.i("Evdefen-log", "Recover Date");
			int first = raw.lastIndexOf(' ');
			int second = raw.lastIndexOf(' ', first - 1);
			// If there are fewer than two spaces, the string is reparsed unchanged.
			if (first != -1 && second != -1) {
				// replace the zone name with a GMT+hh:mm offset
				TimeZone tz = TimeZone.getTimeZone(raw.substring(second + 1, first));
				long offset = tz.getRawOffset();
				// hr and min are taken from the absolute offset so the sign is added only once,
				// below; for example, +5:30 is 19800000 ms, which gives hr 5 and min 30.
				long hr = Math.abs(offset) / StringUtils.HOUR_MS;
				long min = (Math.abs(offset) - (hr * StringUtils.HOUR_MS)) / StringUtils.MINUTE_MS;
				String hrText;
				String minText;
				if (hr < 10) {
					hrText = "0" + hr;
				} else {
					hrText = hr + "";
				}
				if (min < 10) {
					minText = "0" + min;
				} else {
					minText = min + "";
				}
				raw = raw.substring(0, second) + " GMT" + (offset < 0 ? "-" : "+") + hrText + ":" + minText + raw.substring(first);
			}
			return getCalendar(raw, StringUtils.JIRA_DATE_FORMAT, true).getTime();
		} catch (Exception e) {
			Log.w("Evdefen-log", raw + " - recovery failed: " + e.getMessage());
		}
		return null;
	}

	/**
	 * Parses the date by hand, ignoring the time zone.
	 * 
	 * @param raw
	 * @return
	 */
	public static Date recoverDate(String raw) {
		// Finds each field from space and colon positions and builds the Date in the device's
		// default zone with the deprecated constructor, which takes years since 1900 and a
		// zero-based month. Any parse or index failure returns null.
		Date date;
		Log.i("Evdefen-log", "Recover Date - Last Attempt");
		try {
			// format: EEE MMM dd HH:mm:ss Z yyyy
			// example: Fri Jul 23 14:43:17 GMT+00:00 2010
			int spaceIndex1 = raw.indexOf(' '); 				    // Fri
			int spaceIndex2 = raw.indexOf(' ', spaceIndex1 + 1); 	// Jul
			String month = raw.substring(spaceIndex1 + 1, spaceIndex2);

			int spaceIndex3 = raw.indexOf(' ', spaceIndex2 + 1);	// 23
			String day = raw.substring(spaceIndex2 + 1, spaceIndex3);

			int colonIndex1 = raw.indexOf(':', spaceIndex3 + 1);	// 14:43:17
			String hr = raw.substring(spaceIndex3 + 1, colonIndex1);
			int colonIndex2 = raw.indexOf(':', colonIndex1 + 1);
			String min = raw.substring(colonIndex1 + 1, colonIndex2);
			int spaceIndex4 = raw.indexOf(' ', colonIndex2 + 1);
			String sec = raw.substring(colonIndex2 + 1, spaceIndex4);

			int spaceIndex5 = raw.indexOf(' ', spaceIndex4 + 1); // ignore timezone
			String zone = raw.substring(spaceIndex4 + 1, spaceIndex5);
			Log.w("Evdefen-log", "Ignoring timezone: " + zone);

			int spaceIndex6 = raw.indexOf(' ', spaceIndex5 + 1);	// 2010, usually the last token
			// If no space follows the year, the year runs to the end of the string.
			String year = raw.substring(spaceIndex5 + 1, spaceIndex6 == -1 ? raw.length() : spaceIndex6);

			// For example, Fri Jul 23 14:43:17 GMT+00:00 2010 gives year 110, month 6 and day 23
			// at 14:43:17 local time, whatever the zone said.
			date = new Date(Integer.parseInt(year) - 1900, getMonth(month), Integer.parseInt(day), Integer.parseInt(hr), Integer.parseInt(min), Integer.parseInt(sec));
		} catch (Exception e) {
			Log.w("Evdefen-log", raw + " - recovery failed: " + e.getMessage());
			date = null;
		}
		return date;
	}

	/**
	 * Returns the zero-based month index for Date; any unrecognised abbreviation, including a
	 * lowercase one, falls back to 0, January.
	 */
	private static int getMonth(String abbr) {
		String[] months = new String[] {
				"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
				"Aug", "Sep", "Oct", "Nov", "Dec" 
		};
		for (int i = 0; i < months.length; i++) {
			if (months[i].equals(abbr)) {
				return i;
			}
		}
		return 0;
	}

	/** Cache of icon existence checks. */
	static HashSet<String> sHave = new HashSet<String>();
	/**
	 * Holds pathnames already found missing or empty; hasIcon skips the disk check for these
	 * unless forced. StringUtils itself never removes entries from either set, so a positive
	 * result holds for the life of the process.
	 */
	static HashSet<String> sDont = new HashSet<String>();

	/**
	 * Checks for existence and size of the image on the filesystem
	 * 
	 * @param pathname
	 *            Downloads-sub path of the image
	 * @param force
	 *            If we have a negative result cached, force it to re-check
	 */
	public static boolean hasIcon(String pathname, boolean force) {
		// A cached positive answer never touches the disk. force only bypasses the negative cache.
		// A missing file and an empty one both count as absent, since File.length returns 0 for
		// both. A path found later is added to sHave on a recheck and is read from there
		// afterwards.
		boolean hasIcon;
		if (sHave.contains(pathname)) {
			hasIcon = true;
		} else if (force || !sDont.contains(pathname)) {
			hasIcon = new File(EvdefenApp.sDownloadDirPath, pathname).length() > 0;
			if (hasIcon) {
				sHave.add(pathname);
			} else {
				sDont.add(pathname);
			}
		} else {
			hasIcon = false;
		}
		return hasIcon;
	}

	/**
	 * Builds a SQL IN list of quoted ids by replacing the trailing comma with the closing
	 * parenthesis; for example, a and o'b give ( 'a','o''b'). An empty set gives (), because the
	 * space after the opening parenthesis is what gets replaced. A null id becomes the quoted text
	 * 'null'.
	 */
	public static StringBuffer getInClause(Set<String> ids) {
		StringBuffer idsString = new StringBuffer("( ");
		for (String id : ids) {
			idsString.append("'");
			// escape quotes for the SQL literal
			idsString.append(id == null ? null : id.replace("'", "''"));
			idsString.append("',");
		}
		idsString.setCharAt(idsString.length() - 1, ')');
		return idsString;
	}

	/**
	 * Icon from a name.
	 * 
	 * @param icon
	 *            Imagename, lowercase ("updated")
	 * @return Resource int of the corresponding drawable
	 */
	public static int getIcon(String icon) {
		// Keys in sIconLookup are lowercase. Unknown names fall back to the evdefen icon, and a
		// null name throws.
		icon = icon.toLowerCase();
		Integer image = sIconLookup.get(icon);
		if (image == null) {
			image = R.drawable.evdefen_medium;
		}
		return image.intValue();
	}

	/**
	 * Icon name from resource id. 
	 * 
	 * @param icon
	 *            Resource int id
	 * @return Imagename, lowercase ("updated")
	 */
	public static String getIconName(int icon) {
		String name = "evdefen";
		// Returns the first match in insertion order; an unknown id gives "evdefen".
		for (Map.Entry<String, Integer> entry : sIconLookup.entrySet()) {
			if (entry.getValue().intValue() == icon) {
				name = entry.getKey();
				break;
			}
		}
		return name;
	}

	/**
	 * Scrapes the issue page for the time tracking summary, the parent key and
	 * the subtask keys.
	 * 
	 * @param issueNumber
	 * @return
	 */
	public static Triple<String, String, String> getRemainingAndParentAndSubtasks(String issueNumber) {
		// Fetches the issue's browse page and scans it once, line by line. The parent key goes
		// into second; subtask keys go into third as a space-separated list with a trailing space;
		// a time tracking summary goes into first. Fields that are not found stay null, except
		// third, which starts empty. Any failure is logged and reported, and the partly filled
		// triple is still returned.
		Triple<String, String, String> triple = new Triple<String, String, String>();
		try {
			URI uri = new URI(Prefs.getServer() + "/browse/" + issueNumber);

			HttpClient client = StringUtils.getClient(Prefs.getUsername(), Prefs.getPassword(), uri);
			HttpGet get = new HttpGet(uri);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200) {
				throw new RemoteException("Status Code: " + statusCode + " != 200");
			}
			InputStream is = response.getEntity().getContent();
			BufferedReader isr = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line;
			String findParent = "parent_issue_summary\" href=\"/browse/";
			String findSubtasks = "<td class=\"nav stsummary\""; // makes the assumption that class and then id
			String findOriginalRow = "<dt id=\"tt_single_text_orig\" class=\"tt_text\"";
			String findSpentRow = "<dt id=\"tt_single_text_spent\" class=\"tt_text\"";

			boolean collectedAll = false;
			triple.third = EMPTY;
			// The loop ends when the time block has collected everything or the page runs out.
			while (!collectedAll && (line = isr.readLine()) != null) { // pick different data based on presence / sequencing
				// parent
				if (triple.second == null && line.contains(findParent)) {
					// The parent key runs from after the href prefix to the closing quote; once it
					// is found, later parent links are ignored.
					int start = line.indexOf(findParent) + findParent.length();
					int end = line.indexOf("\"", start);
					triple.second = line.substring(start, end);
					continue;
				}
				// third is set to EMPTY before the loop and is never null, so once first holds the
				// time summary every later line is skipped, apart from the parent check above.
				if (triple.first != null && triple.third != null) {
					continue;
				}
				line = line.trim(); // trim leading spaces
				if (line.startsWith(findSubtasks)) { // subtasks; lots of spaces and it's really the only one that starts with...
					String findBrowse = "/browse/";
					// Each subtask key is cut between /browse/ and the next single quote and
					// appended with a space, so two rows give AB-2 and AB-3 followed by a space.
					int start = line.indexOf(findBrowse) + findBrowse.length();
					int end = line.indexOf("'", start);
					triple.third += line.substring(start, end) + " ";
					continue;
				}
				// Time Estimation #1
				if (triple.first != null || !line.startsWith(findOriginalRow)) {
					continue;
				}
				// Time Estimation #2
				String timeSpent = null;
				// From the original estimate row onward, an inner loop reads ahead with its own
				// state. first is always set after it, so this block runs at most once. Each
				// title's bar width is taken from the line two before it, tracked in prevPrevLine.
				String originalEstimate = null;
				String remainingEstimate = null;
				String findOriginal = "title=\"Original Estimate";
				String findWidth = "<td style=\"width:";
				String findRemaining = "title=\"Remaining Estimate";
				String findSpent = "title=\"Time Spent";
				boolean timeIsActive = false;
				int remainingPercent = -1;
				int spentPercent = -1;
				String prevLine = null;
				String prevPrevLine = null;
				while ((line = isr.readLine()) != null) {
					line = line.trim();

					// Time Spent titles count only after the spent row header, so an earlier match
					// is ignored.
					if (!timeIsActive && line.startsWith(findSpentRow)) {
						timeIsActive = true;
					}
					if (originalEstimate == null && line.startsWith(findOriginal)) {
						int start = line.indexOf(findOriginal) + findOriginal.length();
						int end = line.indexOf("\"", start);
						originalEstimate = "Original Estimate" + line.substring(start, end);
					}
					if (remainingEstimate == null && line.startsWith(findRemaining)) {
						int start = line.indexOf(findRemaining) + findRemaining.length();
						int end = line.indexOf("\"", start);
						remainingEstimate = "Remaining Estimate" + line.substring(start, end);
						// The bar cell sits two lines above the title. Its width percentage counts
						// only if the cell carries the highlight colour checked below, and
						// otherwise it is zero; for example, a cell starting <td style="width:40%
						// with that colour gives 40.
						if (prevPrevLine.startsWith(findWidth)) {
							start = prevPrevLine.indexOf(findWidth) + findWidth.length();
							end = prevPrevLine.indexOf("%", start);
							int width = Integer.parseInt(prevPrevLine.substring(start, end));
							if (!prevPrevLine.contains("#ec8e00")) { // if not remaining, means it isn't highlighted so = 0
								width = 0;
							}
							remainingPercent = width;
						}
					}
					if (timeIsActive && timeSpent == null && line.startsWith(findSpent)) {
						int start = line.indexOf(findSpent) + findSpent.length();
						int end = line.indexOf("\"", start);
						timeSpent = "Time Spent" + line.substring(start, end);
						if (prevPrevLine.startsWith(findWidth)) {
							start = prevPrevLine.indexOf(findWidth) + findWidth.length();
							end = prevPrevLine.indexOf("%", start);
							int width = Integer.parseInt(prevPrevLine.substring(start, end));
							if (!prevPrevLine.contains("#51a825")) { // not done, means it isn't highlighted so = 0
								width = 0;
							}
							spentPercent = width;
						}
					}
					// The early stop needs all four values. Otherwise the inner loop reads to the
					// end of the page, and the outer loop then ends too.
					if (remainingPercent != -1 && spentPercent != -1 && remainingEstimate != null && timeSpent != null) {
						collectedAll = true;
						break;
					}
					// The two-line history shifts after the checks, so on the next pass
					// prevPrevLine is the line two before the current one.
					prevPrevLine = prevLine;
					prevLine = line;
				}
				// Turn these into percents; a bar that wasn't found counts as zero width
				remainingPercent = Math.max(remainingPercent, 0);
				spentPercent = Math.max(spentPercent, 0);
				// Kept at least 1 so two zero widths do not divide by zero.
				int total = Math.max(remainingPercent + spentPercent, 1);
				// Turns the two bar widths into shares of 100; integer division leaves a
				// remainder, which goes to time spent so the two add up to 100 unless both bars
				// are empty. Example: widths 30 and 50 give 37% and 62%, and the leftover 1 makes
				// time spent 63%.
				remainingPercent = (remainingPercent * 100) / total;
				spentPercent = (spentPercent * 100) / total;
				int leftover = remainingPercent + spentPercent == 0 ? 0 : 100 - remainingPercent - spentPercent;
				spentPercent += leftover;
				// Produces three lines, for example Original Estimate…, Time Spent… (63%) and
				// Remaining Estimate… (37%); a title that was not found shows as null on its line.
				triple.first = originalEstimate + "\n" + timeSpent + " (" + spentPercent + "%)\n" + remainingEstimate + " (" + remainingPercent + "%)";
			}
			is.close();
		} catch (Exception e) {
			// Errors stop here without being rethrown, so callers must check each field of the
			// returned triple for null.
			Log.w("Evdefen-log", "Parsing HTML", e);
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("error", StringUtils.getStackTrace(e));
			FlurryEvent.onEvent("onParsingError", data);
		}
		return triple;
	}
}
