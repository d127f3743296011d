/*
 * Parses text output from a host, using only static methods. parseLinesReversed gives trimmed,
 * non-empty lines in reverse order and drops a leading ": digits:digits;" prefix. detectKeyType
 * picks an OsType by alias, first against the whole text and then against the NAME value among
 * KEY=VALUE fields. detectShell picks a ShellType from a shell path.
 */
package com.valmenex.terminal.utils;

import android.text.TextUtils;

import app.terminal.model.OsType;
import com.valmenex.terminal.transport.ssh.session.shell.ShellType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OsReleaseParser {
    /**
     * The trailing pattern tests whether a line carries the prefix. The anchored pattern below is
     * then used as the split delimiter that cuts it off.
     */
    public static final Pattern PREFIX_TRAILING_PATTERN = Pattern.compile("^(:\\s[\\d]{1,}:[\\d]{1,};).*");
    public static final Pattern PREFIX_PATTERN = Pattern.compile("^(:\\s[\\d]{1,}:[\\d]{1,};)");

    private static String[] splitFields(String uname) {
        //remove Linux from 1st
        uname = uname.replaceAll("Linux\n", "");
        return uname.split(" ");
    }

    private static String stripPrefix(String line) {
        // The prefix sits at the start, so part 0 is empty and part 1 is the rest: ": 1700:0;ls
        // -la" gives "ls -la".
        String[] parts = PREFIX_PATTERN.split(line);
        String result = line;

        if (parts.length > 1) {
            result = parts[1];
        }

        return result;
    }

    public static List<String> parseLinesReversed(String output) {
        String[] lines = output.split("\\r?\\n");
        List<String> result = new ArrayList<>(lines.length);
        // Walks from the last line to the first. Lines "a", blank, "b" give [b, a], because lines
        // that are empty after trimming are dropped.
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].trim();
            if (PREFIX_TRAILING_PATTERN.matcher(line).matches()) {
                line = stripPrefix(line);
            }

            if (!TextUtils.isEmpty(line)) {
                result.add(line);
            }
        }

        return result;
    }

    public static OsType detectKeyType(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            filePath = filePath.trim();
            for (OsType k : OsType.values()) {
                // Unknown is skipped here so it cannot win before the NAME lookup below is tried.
                if (k.matchesAlias(filePath) && k != OsType.Unknown) return k;
            }
            // Checking OS
            String osName = getOsName(splitFields(filePath));
            if (osName != null) {
                for (OsType k : OsType.values()) {
                    if (k.matchesAlias(osName)) {
                        return k;
                    }
                }
            }
        }
        return OsType.Unknown;
    }

    private static String getOsName(String[] fields) {
        Map<String, String> map = new HashMap<>();
        String value = null;
        for (int i = 0; i < fields.length; i++) {
            // Quotes are removed before splitting, so NAME="Ubuntu" maps NAME to Ubuntu. Fields
            // whose value contains '=' are skipped, and a repeated key keeps its last value.
            fields[i] = fields[i].replaceAll("\"", "");
            String[] params = fields[i].split("=");
            if (params.length == 2) {
                map.put(params[0], params[1]);
            }
        }
        value = map.get("NAME");
        return value;
    }

    public static ShellType detectShell(String str) {
        if (!TextUtils.isEmpty(str)) {
            str = str.replaceAll("\\s", "");

            String regex = "(?i).*((/bash)|(/zsh)|(/ksh)|(/sh)).*";
            Matcher matcher = Pattern.compile(regex).matcher(str);

            if (matcher.matches()) {

                // Groups 2 to 5 are /bash, /zsh, /ksh and /sh, so group i maps to ShellType index
                // i-2; "/usr/bin/zsh" hits group 3 and returns zsh.
                for (int i = 2; i <= matcher.groupCount(); ++i){
                    if (matcher.group(i) != null && matcher.group(i).length() != 0){
                        return ShellType.values()[i-2];
                    }
                }
            } else {
                return ShellType.unknown;
            }
        }
        return ShellType.unknown;
    }
}
