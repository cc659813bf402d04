/*
 * Provides debug tracing for the SSL code. A static initializer reads a property through
 * PropertyReader once and fixes whether logging is active, which categories pass isOn(String), and
 * whether text is encoded with the platform charset. Callers test isOn(categories) and then call a
 * level method; every level method funnels into log, which hands the message to the single
 * LogWriter. The writer asks LogFormatter to build one line, with parameters rendered by type as
 * hex dumps, certificate summaries, stack traces or key-value entries, and writes it to standard
 * output. Constant text for the three classes comes from per-class string tables filled in their
 * static initializers, so those tables are ready before any other member runs.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.Extension;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

/**
 * All static state here is assigned only inside the static initializer; no other code in this
 * class reassigns it.
 */
public final class SSLLogger {
    /**
     * Null when the property is absent, which makes every level method return at once; otherwise
     * it is the one writer shared by all calls.
     */
    private static LogWriter activeWriter;
    /**
     * Has three states that drive isOn(String): null means every check fails, empty means every
     * category passes, and any other value is the lowercased setting searched by isEnabledFor.
     */
    private static String debugSettings;
    /**
     * True whenever the property exists, even when it is empty, and it never looks at categories;
     * it is a coarser test than isOn(String).
     */
    public static boolean isOn;
    /**
     * Decides both how stack traces become text and how finished lines are encoded: true uses the
     * platform default charset, false a charset named in a string table.
     */
    private static boolean stackTraceEnabled;
    /**
     * Filled entry by entry in the static initializer; each index is a fixed position used by the
     * outer class's methods.
     */
    private static final String[] strings;

    /**
     * Prints a fixed series of table entries with blank lines between groups, then ends the whole
     * JVM with status 0; it is reached only from the matching branch of the static initializer.
     */
    private static void printHelpAndExit() {
        System.out.println();
        System.out.println(strings[14]);
        System.out.println(strings[17]);
        System.out.println();
        System.out.println(strings[25]);
        System.out.println(strings[11]);
        System.out.println(strings[10]);
        System.out.println();
        System.out.println(strings[22]);
        System.out.println(strings[13]);
        System.out.println(strings[21]);
        System.out.println(strings[12]);
        System.out.println(strings[26]);
        System.out.println(strings[23]);
        System.out.println(strings[28]);
        System.out.println(strings[7]);
        System.out.println(strings[29]);
        System.out.println(strings[19]);
        System.out.println(strings[8]);
        System.out.println(strings[15]);
        System.out.println();
        System.out.println(strings[18]);
        System.out.println(strings[20]);
        System.out.println(strings[16]);
        System.out.println();
        System.out.println(strings[9]);
        System.out.println(strings[27]);
        System.out.println(strings[24]);
        System.out.println();
        System.exit(0);
    }

    /**
     * Returns false when logging is off and true for an empty setting without looking at the
     * argument; otherwise every element from the split must pass isEnabledFor after trimming, and
     * the first failing element makes the result false.
     */
    public static boolean isOn(String categories) {
        if (debugSettings == null) {
            return false;
        }
        if (debugSettings.isEmpty()) {
            return true;
        }
        for (String category : categories.split("")) {
            if (!isEnabledFor(category.trim())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lowercases with the English locale so matching does not change with the default locale. Two
     * table entries in the setting enable every category outright; a third entry followed by a
     * fourth enables everything except three listed categories; otherwise the category passes only
     * as a substring of the setting, so with the setting abc,def the category de passes when the
     * earlier checks fail.
     */
    private static boolean isEnabledFor(String category) {
        String lowercase = category.toLowerCase(Locale.ENGLISH);
        if (debugSettings.contains(strings[3]) || debugSettings.contains(strings[6])) {
            return true;
        }
        // The search for the fourth entry starts at the third entry's position, so their order
        // within the setting matters.
        int index = debugSettings.indexOf(strings[5]);
        if (index != -1 && debugSettings.indexOf(strings[1], index) != -1
                && !lowercase.equals(strings[2]) && !lowercase.equals(strings[4])
                && !lowercase.equals(strings[0])) {
            return true;
        }
        return debugSettings.contains(lowercase);
    }

    /**
     * The six level methods differ only in the Level passed to log; finest passes Level.ALL, and
     * because the writer rejects only Level.OFF, every one of them is written while logging is on.
     */
    public static void severe(String message, Object... params) {
        log(Level.SEVERE, message, params);
    }

    public static void warning(String message, Object... params) {
        log(Level.WARNING, message, params);
    }

    public static void info(String message, Object... params) {
        log(Level.INFO, message, params);
    }

    public static void fine(String message, Object... params) {
        log(Level.FINE, message, params);
    }

    public static void finer(String message, Object... params) {
        log(Level.FINER, message, params);
    }

    public static void finest(String message, Object... params) {
        log(Level.ALL, message, params);
    }

    /**
     * Drops the call when there is no writer. Without parameters the writer gets a one-element
     * array holding null, which formatLine reads as no data and answers with the shorter pattern.
     * With parameters they are rendered once here into one string, and formatLine's own
     * formatObjects pass copies that string unchanged through toString.
     */
    private static void log(Level level, String message, Object... params) {
        if (activeWriter == null) {
            return;
        }
        if (!activeWriter.isLoggable(level)) {
            return;
        }
        if (params == null || params.length == 0) {
            activeWriter.logObjects(level, message, new Object[]{null});
            return;
        }
        // Any exception while rendering, for example a null parameter reaching toString, discards
        // the whole message, so the caller never sees it.
        try {
            String details = LogFormatter.formatObjects(params);
            activeWriter.logObjects(level, message, details);
        } catch (Exception e) {
            // a message whose parameters cannot be formatted is dropped
        }
    }

    /**
     * Gives callers the same rendering as log without writing anything; on failure it returns a
     * table prefix followed by the exception message instead of throwing.
     */
    static String formatArgs(Object... args) {
        try {
            return LogFormatter.formatObjects(args);
        } catch (Exception e) {
            return strings[30] + e.getMessage();
        }
    }

    static {
        // The table is filled before the property is read, because printHelpAndExit and the
        // LogWriter construction below both read entries from it.
        strings = new String[32];
        strings[0] = decodeString(xorChars(""));
        strings[1] = decodeString(xorChars(""));
        strings[2] = decodeString(xorChars(""));
        strings[3] = decodeString(xorChars(""));
        strings[4] = decodeString(xorChars(""));
        strings[5] = decodeString(xorChars(""));
        strings[6] = decodeString(xorChars(""));
        strings[7] = decodeString(xorChars(""));
        strings[8] = decodeString(xorChars(""));
        strings[9] = decodeString(xorChars(""));
        strings[10] = decodeString(xorChars(""));
        strings[11] = decodeString(xorChars(""));
        strings[12] = decodeString(xorChars(""));
        strings[13] = decodeString(xorChars(""));
        strings[14] = decodeString(xorChars(""));
        strings[15] = decodeString(xorChars(""));
        strings[16] = decodeString(xorChars(""));
        strings[17] = decodeString(xorChars(""));
        strings[18] = decodeString(xorChars(""));
        strings[19] = decodeString(xorChars(""));
        strings[20] = decodeString(xorChars(""));
        strings[21] = decodeString(xorChars(""));
        strings[22] = decodeString(xorChars(""));
        strings[23] = decodeString(xorChars(""));
        strings[24] = decodeString(xorChars(""));
        strings[25] = decodeString(xorChars(""));
        strings[26] = decodeString(xorChars(""));
        strings[27] = decodeString(xorChars(""));
        strings[28] = decodeString(xorChars(""));
        strings[29] = decodeString(xorChars(""));
        strings[30] = decodeString(xorChars(""));
        strings[31] = decodeString(xorChars(""));
        // The lookup falls back to null, and the null branch below is what turns logging off
        // entirely.
        String value = PropertyReader.getString(decodeString(xorChars("")), null);
        if (value != null) {
            if (!value.isEmpty()) {
                // Only this comparison copy is lowercased; the writer below receives the original
                // value and lowercases it on its own to choose its format.
                debugSettings = value.toLowerCase(Locale.ENGLISH);
                // A setting equal to one special table value prints the table's lines and exits
                // before any writer is built.
                if (debugSettings.equals(decodeString(xorChars("")))) {
                    printHelpAndExit();
                }
                activeWriter = new LogWriter(strings[31], value);
            } else {
                // An empty setting keeps debugSettings empty, which makes isOn(String) accept
                // every category.
                debugSettings = value;
                activeWriter = new LogWriter(strings[31], value);
            }
            isOn = true;
        } else {
            debugSettings = null;
            activeWriter = null;
            isOn = false;
        }
        // Unlike the first lookup this one supplies an empty fallback; the flag becomes true only
        // when the value contains a table entry.
        String property = PropertyReader.getString(decodeString(xorChars("")), "");
        if (property.contains(decodeString(xorChars("")))) {
            stackTraceEnabled = true;
        } else {
            stackTraceEnabled = false;
        }
    }

    /**
     * Turns a log call into one output line: formatLine gathers the header fields and hands
     * parameters to formatObjects, which dispatches on type to the helpers below.
     */
    private static class LogFormatter {
        /**
         * One SimpleDateFormat per thread, because SimpleDateFormat keeps mutable state and is not
         * safe to share between threads.
         */
        private static final ThreadLocal<SimpleDateFormat> dateFormat;
        /**
         * Each pattern is paired with argument arrays built in formatLine, formatCertificate or
         * formatThrowable, so changing a pattern's placeholders means changing those arrays too.
         */
        private static final MessageFormat certFormat;
        private static final MessageFormat certExtensionsFormat;
        private static final MessageFormat logFormat;
        private static final MessageFormat rawLogFormat;
        private static final MessageFormat logFormatWithData;
        private static final MessageFormat rawLogFormatWithData;
        private static final MessageFormat wrapperFormat;
        private static final String[] strings;

        /**
         * Builds the arguments in a fixed order: logger name, level name, hex thread id, thread
         * name, timestamp, caller location and message, plus the rendered parameters as an eighth
         * element for the data patterns. A null or empty array, or one whose first element is
         * null, selects the seven-field patterns; the null-holding array from log relies on this.
         */
        private static String formatLine(LogWriter writer, Level level, String message, Object... params) {
            if (params == null || params.length == 0 || params[0] == null) {
                Object[] messageFields = {writer.loggerName, level.getName(), LogText.toHex(Thread.currentThread().getId()),
                        Thread.currentThread().getName(),
                        dateFormat.get().format(new Date(System.currentTimeMillis())), callerLocation(),
                        message};
                // rawFormat is fixed for each writer by its options string, so every line from one
                // writer uses the same pair of patterns.
                if (writer.rawFormat) {
                    return rawLogFormat.format(messageFields);
                }
                return logFormat.format(messageFields);
            }
            // Parameter text is sanitized only for the non-raw patterns; raw writers get
            // formatObjects output as it is.
            Object[] messageFields2 = {writer.loggerName, level.getName(), LogText.toHex(Thread.currentThread().getId()),
                    Thread.currentThread().getName(),
                    dateFormat.get().format(new Date(System.currentTimeMillis())), callerLocation(),
                    message, writer.rawFormat ? formatObjects(params) : LogText.sanitize(formatObjects(params))};
            if (writer.rawFormat) {
                return rawLogFormatWithData.format(messageFields2);
            }
            return logFormatWithData.format(messageFields2);
        }

        /**
         * Walks the current stack from the top, skipping frames whose class name starts with
         * either of two table prefixes, and reports the first other frame as file name joined to
         * line number. If every frame is skipped, a table default is returned. A frame without
         * file information adds the text null, and its line number is negative.
         */
        private static String callerLocation() {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            String location = strings[19];
            boolean found = true;
            int count = 0;
            while (found) {
                if (stack[count].getClassName().startsWith(strings[20])
                        || stack[count].getClassName().startsWith(strings[21])) {
                    count++;
                    // Without this bound check the next pass of the loop would index past the end
                    // of the array.
                    if (count == stack.length) {
                        break;
                    }
                } else {
                    location = stack[count].getFileName() + "" + stack[count].getLineNumber();
                    found = false;
                }
            }
            return location;
        }

        /**
         * Places a table separator before every element except the first, so two parameters give
         * text, separator, text. The instanceof order decides the rendering: a byte array is
         * wrapped in a fresh ByteArrayInputStream and dumped like a stream, a Map.Entry must have
         * a String key or a ClassCastException follows, and anything else uses toString, so a null
         * element throws NullPointerException for the caller to catch.
         */
        private static String formatObjects(Object... params) {
            StringBuilder result = new StringBuilder(512);
            boolean first = true;
            for (Object param : params) {
                if (!first) {
                    result.append(strings[17]);
                } else {
                    first = false;
                }
                if (param instanceof Throwable) {
                    result.append(formatThrowable((Throwable) param));
                } else if (param instanceof Certificate) {
                    result.append(formatCertificate((Certificate) param));
                } else if (param instanceof ByteArrayInputStream) {
                    result.append(hexDump((ByteArrayInputStream) param));
                } else if (param instanceof ByteBuffer) {
                    result.append(hexDumpBuffer((ByteBuffer) param));
                } else if (param instanceof byte[]) {
                    result.append(hexDump(new ByteArrayInputStream((byte[])  param)));
                } else if (param instanceof Map.Entry) {
                    result.append(formatEntry((Map.Entry<String, ?>) param));
                } else {
                    result.append(toText(param));
                }
            }
            return result.toString();
        }

        /**
         * Plain toString with no sanitizing and no null handling.
         */
        private static String toText(Object obj) {
            return obj.toString();
        }

        /**
         * Prints the stack trace into an in-memory stream and decodes it with the platform charset
         * when stackTraceEnabled is set, or with a table charset otherwise. The text is sanitized
         * and wrapped under a table label through wrapperFormat. If decoding fails, the error goes
         * to standard output and the wrapper gets an empty body.
         */
        private static String formatThrowable(Throwable throwable) {
            StringBuilder buffer = new StringBuilder(512);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try (PrintStream ps = new PrintStream(baos)) {
                throwable.printStackTrace(ps);
                if (SSLLogger.stackTraceEnabled) {
                    buffer.append(LogText.sanitize(baos.toString()));
                } else {
                    buffer.append(LogText.sanitize(baos.toString(strings[9])));
                }
            } catch (Exception e) {
                System.out.println(strings[7] + e);
            }
            Object[] messageFields = {strings[8], buffer.toString()};
            return wrapperFormat.format(messageFields);
        }

        /**
         * Only an X509Certificate gets a structured summary: version, hex serial, signature
         * algorithm, issuer, validity dates from the per-thread date format, subject and key
         * algorithm. When the certificate info holds extensions they are added as a ninth field.
         * Other certificate types fall back to a sanitized toString.
         */
        private static String formatCertificate(Certificate certificate) {
            if (certificate instanceof X509Certificate) {
                StringBuilder buffer = new StringBuilder(512);
                try {
                    X509CertImpl x509Impl = X509CertImpl.toImpl((X509Certificate) certificate);
                    X509CertInfo x509Info = (X509CertInfo) x509Impl.get(strings[3]);
                    CertificateExtensions extensions = (CertificateExtensions) x509Info.get(strings[6]);
                    if (extensions == null) {
                        Object[] messageFields = {x509Impl.getVersion(), LogText.toHex(x509Impl.getSerialNumber().toByteArray()),
                                x509Impl.getSigAlgName(), x509Impl.getIssuerX500Principal().toString(),
                                dateFormat.get().format(x509Impl.getNotBefore()),
                                dateFormat.get().format(x509Impl.getNotAfter()),
                                x509Impl.getSubjectX500Principal().toString(),
                                x509Impl.getPublicKey().getAlgorithm()};
                        // Sanitizing the whole summary also covers the issuer, subject and other
                        // fields that enter the pattern unsanitized.
                        buffer.append(LogText.sanitize(certFormat.format(messageFields)));
                    } else {
                        StringBuilder extBuffer = new StringBuilder(512);
                        boolean extFirst = true;
                        // Each extension is sanitized and enclosed between two table entries, and
                        // a third entry separates consecutive extensions; the double cast only
                        // changes the static element type.
                        for (Extension extension : (Collection<Extension>) (Collection) extensions.getAllExtensions()) {
                            if (!extFirst) {
                                extBuffer.append(strings[1]);
                            } else {
                                extFirst = false;
                            }
                            extBuffer.append(strings[5] + LogText.sanitize(extension.toString()) + strings[4]);
                        }
                        Object[] messageFields2 = {x509Impl.getVersion(), LogText.toHex(x509Impl.getSerialNumber().toByteArray()),
                                x509Impl.getSigAlgName(), x509Impl.getIssuerX500Principal().toString(),
                                dateFormat.get().format(x509Impl.getNotBefore()),
                                dateFormat.get().format(x509Impl.getNotAfter()),
                                x509Impl.getSubjectX500Principal().toString(),
                                x509Impl.getPublicKey().getAlgorithm(),
                                LogText.sanitize(extBuffer.toString())};
                        buffer.append(LogText.sanitize(certExtensionsFormat.format(messageFields2)));
                    }
                } catch (Exception e) {
                    // the certificate is logged with whatever could be formatted
                }
                // Because buffer is appended only after every field has been read, an exception
                // above leaves it empty, and the wrapper then carries a blank body under the table
                // label.
                Object[] messageFields3 = {strings[2], buffer.toString()};
                return LogText.sanitize(wrapperFormat.format(messageFields3));
            }
            return LogText.sanitize(certificate.toString());
        }

        /**
         * Renders the stream's contents as a hex dump, decodes it with a table charset and
         * sanitizes it; an IOException leaves the result empty.
         */
        private static String hexDump(ByteArrayInputStream inputStream) {
            StringBuilder buffer = new StringBuilder(512);
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                new HexDumpEncoder().encodeBuffer(inputStream, outputStream);
                buffer.append(LogText.sanitize(outputStream.toString(strings[0])));
            } catch (IOException e) {
                // an empty dump is returned
            }
            return buffer.toString();
        }

        private static String hexDumpBuffer(ByteBuffer buffer) {
            StringBuilder dump = new StringBuilder(512);
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                // duplicate shares the bytes but has its own position and limit, so dumping does
                // not move the caller's buffer.
                new HexDumpEncoder().encodeBuffer(buffer.duplicate(), outputStream);
                dump.append(LogText.sanitize(outputStream.toString(strings[18])));
            } catch (IOException e) {
                // an empty dump is returned
            }
            return dump.toString();
        }

        /**
         * Renders one key-value pair by the value's type. A String is joined to the key with a
         * table separator. A String array becomes a header, then one prefixed element per line,
         * then a closing entry, so two elements give four pieces of text. Byte arrays and single
         * bytes are shown in hex, and any other value uses toString, which throws for a null
         * value. The finished text is sanitized as a whole.
         */
        private static String formatEntry(Map.Entry<String, ?> entry) {
            String key = entry.getKey();
            Object value = entry.getValue();
            String message = "";
            if (value instanceof String) {
                message = "" + key + strings[10] + ((String) value) + "";
            } else if (value instanceof String[]) {
                StringBuilder builder = new StringBuilder(512);
                String[] array = (String[]) value;
                builder.append("" + key + strings[16]);
                for (String str : array) {
                    builder.append(strings[12] + str + "");
                    if (str != array[array.length - 1]) {
                        builder.append("");
                    }
                    builder.append("\n");
                }
                builder.append(strings[13]);
                message = builder.toString();
            } else if (value instanceof byte[]) {
                message = "" + key + strings[11] + LogText.toHex((byte[]) value) + "";
            } else if (value instanceof Byte) {
                message = "" + key + strings[15] + LogText.toHex(((Byte) value).byteValue()) + "";
            } else {
                message = "" + key + strings[14] + value.toString() + "";
            }
            return LogText.sanitize(message);
        }

        // Decodes a string constant obfuscated with a repeating five-value XOR key.
        private static String decodeFormatterString(String encoded) {
            // XORs each character of a fresh copy with one of five keys chosen by index modulo 5,
            // so index 7 uses the third key, and interns the result; applying it twice gives back
            // the input.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 18;
                        break;
                    case 1:
                        key = 51;
                        break;
                    case 2:
                        key = 38;
                        break;
                    case 3:
                        key = 58;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        // Decodes the date pattern constant, obfuscated with its own five-value XOR key.
        private static String decodeDatePattern(String encoded) {
            // Same index-modulo-5 scheme as decodeFormatterString with different keys; index 5
            // wraps back to the first key.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 42;
                        break;
                    case 1:
                        key = 4;
                        break;
                    case 2:
                        key = 49;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 56;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        static {
            // Entries 22 through 28 must be filled before the MessageFormat fields below are built
            // from them.
            strings = new String[29];
            strings[0] = decodeFormatterString("");
            strings[1] = decodeFormatterString("");
            strings[2] = decodeFormatterString("");
            strings[3] = decodeFormatterString("");
            strings[4] = decodeFormatterString("");
            strings[5] = decodeFormatterString("");
            strings[6] = decodeFormatterString("");
            strings[7] = decodeFormatterString("");
            strings[8] = decodeFormatterString("");
            strings[9] = decodeFormatterString("");
            strings[10] = decodeFormatterString("");
            strings[11] = decodeFormatterString("");
            strings[12] = decodeFormatterString("");
            strings[13] = decodeFormatterString("");
            strings[14] = decodeFormatterString("");
            strings[15] = decodeFormatterString("");
            strings[16] = decodeFormatterString("");
            strings[17] = decodeFormatterString("");
            strings[18] = decodeFormatterString("");
            strings[19] = decodeFormatterString("");
            strings[20] = decodeFormatterString("");
            strings[21] = decodeFormatterString("");
            strings[22] = decodeFormatterString("");
            strings[23] = decodeFormatterString("");
            strings[24] = decodeFormatterString("");
            strings[25] = decodeFormatterString("");
            strings[26] = decodeFormatterString("");
            strings[27] = decodeFormatterString("");
            strings[28] = decodeFormatterString("");
            // initialValue runs once per thread on its first get, so each thread gets its own
            // formatter with the same pattern and English locale.
            dateFormat = new ThreadLocal<SimpleDateFormat>() {
                private final String pattern = decodeDatePattern("");

                @Override
                protected SimpleDateFormat initialValue() {
                    return new SimpleDateFormat(pattern, Locale.ENGLISH);
                }
            };
            // An explicit English locale keeps the number and date rendering inside these patterns
            // independent of the default locale.
            certFormat = new MessageFormat(strings[24], Locale.ENGLISH);
            certExtensionsFormat = new MessageFormat(strings[26], Locale.ENGLISH);
            logFormat = new MessageFormat(strings[25], Locale.ENGLISH);
            rawLogFormat = new MessageFormat(strings[28], Locale.ENGLISH);
            logFormatWithData = new MessageFormat(strings[22], Locale.ENGLISH);
            rawLogFormatWithData = new MessageFormat(strings[27], Locale.ENGLISH);
            wrapperFormat = new MessageFormat(strings[23], Locale.ENGLISH);
        }
    }

    /**
     * Holds a logger name and whether parameter text skips sanitizing; both write methods format
     * through LogFormatter and write raw bytes straight to standard output.
     */
    private static class LogWriter {
        private final String loggerName;
        private final boolean rawFormat;
        private static final String[] strings;

        LogWriter(String loggerName, String options) {
            this.loggerName = loggerName;
            // The writer is raw unless its lowercased options contain a table entry.
            this.rawFormat = !options.toLowerCase(Locale.ENGLISH).contains(strings[2]);
        }

        public String getLoggerName() {
            return this.loggerName;
        }

        /**
         * Rejects only Level.OFF, so the writer applies no level threshold; filtering by category
         * happens only through isOn(String).
         */
        public boolean isLoggable(Level level) {
            return level != Level.OFF;
        }

        /**
         * Formats the throwable as the single data parameter; a failure to encode or write,
         * including an unknown charset name, drops the line without notice.
         */
        public void logThrowable(Level level, String msg, Throwable thrown) {
            if (isLoggable(level)) {
                try {
                    String message = LogFormatter.formatLine(this, level, msg, thrown);
                    if (SSLLogger.stackTraceEnabled) {
                        System.out.write(message.getBytes());
                    } else {
                        System.out.write(message.getBytes(strings[1]));
                    }
                } catch (Exception e) {
                    // output failures are ignored
                }
            }
        }

        /**
         * Works like logThrowable for any parameters; log passes either a null-holding array or
         * one pre-rendered string. The encoding choice matches formatThrowable: platform default
         * when stackTraceEnabled is set, otherwise a table charset.
         */
        public void logObjects(Level level, String msg, Object... objects) {
            if (isLoggable(level)) {
                try {
                    String message = LogFormatter.formatLine(this, level, msg, objects);
                    if (SSLLogger.stackTraceEnabled) {
                        System.out.write(message.getBytes());
                    } else {
                        System.out.write(message.getBytes(strings[0]));
                    }
                } catch (Exception e) {
                    // output failures are ignored
                }
            }
        }

        // Decodes a string constant obfuscated with a repeating five-value XOR key.
        private static String decodeWriterString(String encoded) {
            // Uses the same index-modulo-5 XOR on a fresh toCharArray copy as the LogFormatter
            // helpers, with keys of its own.
            char[] chars = encoded.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 31;
                        break;
                    case 1:
                        key = 14;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 127;
                        break;
                    default:
                        key = 126;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }

        static {
            // Runs on the first use of LogWriter, no later than the first writer is created, so
            // the table is ready before any write.
            strings = new String[3];
            strings[0] = decodeWriterString("");
            strings[1] = decodeWriterString("");
            strings[2] = decodeWriterString("");
        }
    }

    // A one-character constant has its only character additionally XORed with 0x43.
    private static char[] xorChars(String xoredStr) {
        // Returns the fresh array it creates, so decodeString's in-place changes act on this copy;
        // only a length of exactly one gets the extra XOR, and every other length passes through
        // as it is.
        char[] chars = xoredStr.toCharArray();
        if (chars.length >= 2) {
            return chars;
        }
        if (chars.length != 0) {
            chars[0] = (char) (chars[0] ^ 67);
        }
        return chars;
    }

    // Decodes a string constant obfuscated with a repeating five-value XOR key.
    private static String decodeString(char[] chars) {
        // Changes the given array in place, with the key chosen by index modulo 5, so index 9 uses
        // the fifth key, then interns the result so equal entries share one instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 67;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
