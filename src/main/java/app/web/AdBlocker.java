package app.web;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tells which requests the ad-block rules refuse. The rules are the "adblockRule" script that
 * ScriptManager keeps, in the EasyList form: one rule a line; "||" anchors a domain and its
 * subdomains, "|" the start of the URL, "^" a separator, "*" anything. Comments ("!"), exceptions
 * ("@@") and element hiding ("##", which the page script applies) are no request rules.
 */
public final class AdBlocker {

    private static volatile List<Pattern> rules = Collections.emptyList();

    public static void loadRules(Context context) {
        List<Pattern> loaded = new ArrayList<>();
        String text = ScriptManager.getScript(context, "adblockRule");
        if (text != null) {
            for (String line : text.split("\n")) {
                Pattern rule = toPattern(line.trim());
                if (rule != null) loaded.add(rule);
            }
        }
        rules = loaded;
    }

    public static boolean isBlocked(String url) {
        for (Pattern rule : rules) {
            if (rule.matcher(url).find()) return true;
        }
        return false;
    }

    private static Pattern toPattern(String line) {
        if (line.isEmpty() || line.startsWith("!") || line.startsWith("[") || line.startsWith("@@") || line.contains("#")) {
            return null;
        }
        int options = line.indexOf('$');
        if (options >= 0) line = line.substring(0, options);
        if (line.isEmpty()) return null;
        StringBuilder regex = new StringBuilder();
        if (line.startsWith("||")) {
            regex.append("^[a-z]+://([^/?#]*\\.)?");
            line = line.substring(2);
        } else if (line.startsWith("|")) {
            regex.append('^');
            line = line.substring(1);
        }
        for (char c : line.toCharArray()) {
            if (c == '*') regex.append(".*");
            else if (c == '^') regex.append("([^\\w.%-]|$)");
            else if (c == '|') regex.append('$');
            else if (Character.isLetterOrDigit(c)) regex.append(c);
            else regex.append('\\').append(c);
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
    }
}
