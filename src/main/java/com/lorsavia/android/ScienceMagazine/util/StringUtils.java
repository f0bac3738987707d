/*
 * Static string helpers: strip HTML to text, escape non-ASCII chars as numeric entities, localize
 * English weekday and month abbreviations, build MD5 hex digests, append URL query parameters,
 * check email syntax, do counted substring replacement, take file names from URLs and make random
 * alphanumeric strings. The methods are independent, except that replaceOnce and replaceAll
 * delegate to replace and getMD5 uses encodeHex.
 */
package com.lorsavia.android.ScienceMagazine.util;

import android.content.Context;
import android.net.Uri;
import android.text.Html;

import com.lorsavia.android.ScienceMagazine.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    
    /**
     * Matches a '<' through the next '>', or to the end of input if the tag is unclosed, so "a<b"
     * loses "<b" as well.
     */
    static final Pattern HTML_TAG_PATTERN =
            Pattern.compile("<[^>]*(>|$)");

    static final Pattern EMAIL_PATTERN =
            Pattern.compile("[\\w\\-\\.\\#\\$\\%\\&\\'\\*\\+\\-\\/\\=\\?\\^\\_\\`\\{\\|\\}\\~]+" +
            		"@([a-z0-9A-Z\\-]+\\.)+[a-zA-Z]{2,6}");
    
    /**
     * Used to build output as Hex
     */
    private static final char[] DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c',
                    'd', 'e', 'f' };
    
    /**
     * The regex removes tags first, then Html.fromHtml decodes entities, so "a &amp; <i>b</i>"
     * becomes "a & b". A null input yields an empty string.
     */
    public static String htmlToText(String htmlStr)
    {
        if (htmlStr != null && htmlStr.indexOf('<') >= 0)
        {
            Matcher m = HTML_TAG_PATTERN.matcher(htmlStr);
            htmlStr = m.replaceAll("");
        }
        else if (htmlStr == null)
        {
            htmlStr = "";
        }
        return Html.fromHtml(htmlStr).toString();
    }

    /**
     * Every char from 127 up becomes a decimal numeric entity, e.g. char 233 gives "&#233;". str
     * must not be null.
     */
    public static String fixCharEncoding(String str)
    {
        StringBuffer encoded = new StringBuffer();
        char[] chars = str.toCharArray();
        char c;
        for (int i = 0; i < chars.length; i++)
        {
            c = chars[i];
            // Each UTF-16 char is handled on its own, so a character outside the BMP becomes two
            // entities, one per surrogate.
            if (c < 127)
            {
                encoded.append(c);
            }
            else
                encoded.append("&#" + (int)c + ";");
        }
        return encoded.toString();
    }

    /**
     * internalDate needs at least four space-separated tokens: weekday abbreviation, day, month
     * abbreviation and year. Fewer throw ArrayIndexOutOfBoundsException, and extra tokens are
     * ignored. "Wed 7 Oct <year>" becomes "<Wed>, <Oct> 7, <year>", with the weekday and month
     * names read from string resources.
     */
    public static String translateDate(String internalDate, Context context)
    {
        String[] part = internalDate.split(" ");

        String weekDay = getWeekday(part[0], context);
        String day = part[1];
        String month = getMonth(part[2], context);
        String year = part[3];

        return weekDay + ", " + month + " " + day + ", " + year;
    }
    
    /**
     * Only the exact, case-sensitive abbreviations "Mon" to "Sun" match. Any other input, such as
     * "mon", returns the literal, unlocalized "Unknown Weekday".
     */
    public static String getWeekday(String weekDayEng, Context context)
    {
        String weekDay = "Unknown Weekday";
        if (weekDayEng.equals("Mon"))
        {
            weekDay = context.getString(R.string.Mon);
        }
        else if (weekDayEng.equals("Tue"))
        {
            weekDay = context.getString(R.string.Tue);
        }
        else if (weekDayEng.equals("Wed"))
        {
            weekDay = context.getString(R.string.Wed);
        }
        else if (weekDayEng.equals("Thu"))
        {
            weekDay = context.getString(R.string.Thu);
        }
        else if (weekDayEng.equals("Fri"))
        {
            weekDay = context.getString(R.string.Fri);
        }
        else if (weekDayEng.equals("Sat"))
        {
            weekDay = context.getString(R.string.Sat);
        }
        else if (weekDayEng.equals("Sun"))
        {
            weekDay = context.getString(R.string.Sun);
        }

        return weekDay;
    }
    
    /**
     * Works like getWeekday for "Jan" to "Dec" and falls back to the literal "Unknown Month".
     */
    public static String getMonth(String monthEng, Context context)
    {
        String month = "Unknown Month";

        if (monthEng.equals("Jan"))
        {
            month = context.getString(R.string.Jan);
        }
        else if (monthEng.equals("Feb"))
        {
            month = context.getString(R.string.Feb);
        }
        else if (monthEng.equals("Mar"))
        {
            month = context.getString(R.string.Mar);
        }
        else if (monthEng.equals("Apr"))
        {
            month = context.getString(R.string.Apr);
        }
        else if (monthEng.equals("May"))
        {
            month = context.getString(R.string.May);
        }
        else if (monthEng.equals("Jun"))
        {
            month = context.getString(R.string.Jun);
        }
        else if (monthEng.equals("Jul"))
        {
            month = context.getString(R.string.Jul);
        }
        else if (monthEng.equals("Aug"))
        {
            month = context.getString(R.string.Aug);
        }
        else if (monthEng.equals("Sep"))
        {
            month = context.getString(R.string.Sep);
        }
        else if (monthEng.equals("Oct"))
        {
            month = context.getString(R.string.Oct);
        }
        else if (monthEng.equals("Nov"))
        {
            month = context.getString(R.string.Nov);
        }
        else if (monthEng.equals("Dec"))
        {
            month = context.getString(R.string.Dec);
        }

        return month;
    }
    
    /**
     * Hashes the string's bytes in the platform default charset, so non-ASCII input can hash
     * differently between charsets. The result is 32 lowercase hex chars, or null if no MD5
     * provider exists.
     */
    public static String getMD5(String str)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            return new String(encodeHex(md.digest()));
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * Each byte becomes two lowercase hex chars, high nibble first, so the output is twice the
     * input length.
     */
    public static char[] encodeHex(byte[] data)
    {
        final int l = data.length;
        final char[] out = new char[l << 1];

        // two characters form the hex value.
        for (int i = 0, j = 0; i < l; i++)
        {
            // Masking with 0xF0 before the unsigned shift drops the sign bits a negative byte gets
            // when widened. Byte 0xA5 (-91) widens to 0xFFFFFFA5, masks to 0xA0 and shifts to 10,
            // giving 'a'; the next step gives '5'.
            out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
            out[j++] = DIGITS[0x0F & data[i]];
        }
        return out;
    }

    /**
     * Appends param=value with both parts Uri-encoded, using '&' if the URL already contains '?'
     * and '?' otherwise, and inserts the clause before any '#' fragment. "p?x=1#top" with "k" and
     * "a b" gives "p?x=1&k=a%20b#top".
     */
    public static String addParameterToURL(String url, String param, String value)
    {
        final char separator = (url.indexOf('?') != -1) ? '&' : '?';
        int fragmentIndex = url.indexOf('#');

        param = Uri.encode(param);
        value = Uri.encode(value);

        String clause = separator + param + "=" + value;

        if (fragmentIndex == -1)
            url = url + clause;
        else
            url = url.substring(0, fragmentIndex) + clause + url.substring(fragmentIndex);

        return url;
    }
    
    public static boolean isValidEmail(String s)
    {
        if (s == null)
            return false;
        
        s = s.trim();
        
        if (s.equals(""))
            return false;
       
        return EMAIL_PATTERN.matcher(s).matches();
    }
    
    /**
     * Returns the first argument that is non-null and non-empty, or null if there is none or no
     * arguments are given. A string of only spaces counts as valid.
     */
    public static String getFirstValid(String...args)
    {
        for (String arg : args)
        {
            if(arg != null && arg.length() > 0)
                return arg;
        }
        return null;
    }
    
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }
    
    /**
     * <p>
     * Replaces a String with another String inside a larger String, for the
     * first <code>max</code> values of the search String.
     * </p>
     * 
     * <p>
     * A <code>null</code> reference passed to this method is a no-op.
     * </p>
     * 
     * <pre>
     * String.replace(null, *, *, *)         = null
     * String.replace(&quot;&quot;, *, *, *)           = &quot;&quot;
     * String.replace(&quot;any&quot;, null, *, *)     = &quot;any&quot;
     * String.replace(&quot;any&quot;, *, null, *)     = &quot;any&quot;
     * String.replace(&quot;any&quot;, &quot;&quot;, *, *)      = &quot;any&quot;
     * String.replace(&quot;any&quot;, *, *, 0)       = &quot;any&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, null, -1) = &quot;abaa&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, &quot;&quot;, -1)   = &quot;b&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, &quot;z&quot;, 0)   = &quot;abaa&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, &quot;z&quot;, 1)   = &quot;zbaa&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, &quot;z&quot;, 2)   = &quot;zbza&quot;
     * String.replace(&quot;abaa&quot;, &quot;a&quot;, &quot;z&quot;, -1)  = &quot;zbzz&quot;
     * </pre>
     * 
     * @param text
     *            text to search and replace in, may be null
     * @param searchString
     *            the String to search for, may be null
     * @param replacement
     *            the String to replace the existing String with, may be null
     * @param max
     *            maximum number of values to replace, or <code>-1</code> if no
     *            maximum
     * @return the text with any replacements processed, <code>null</code> if
     *         null String input
     */
    public static String replace(
            String text, String searchString, String replacement, int max)
    {
        if (text == null || StringUtils.isEmpty(searchString)
                || replacement == null || max == 0)
        {
            return text;
        }
        // If the search string is absent, the same text instance is returned without building a
        // copy.
        if (text.indexOf(searchString) < 0)
        {
            return text;
        }
        StringBuilder buf = new StringBuilder(text.length());
        int start = 0, end = 0;
        // Each search resumes after the end of the last match, so matches never overlap and
        // inserted replacements are not searched again. "aaa" with "aa" replaced by "b" gives
        // "ba".
        while ((end = text.indexOf(searchString, start)) != -1)
        {
            buf.append(text.substring(start, end)).append(replacement);
            start = end + searchString.length();
            // A negative max never reaches 0 through this decrement, which is how -1 means no
            // limit.
            if (--max == 0)
            {
                break;
            }
        }
        buf.append(text.substring(start));
        return buf.toString();
    }
    
    public static String replaceOnce(String text, String searchString, String replacement)
    {
        return replace(text, searchString, replacement, 1);
    }
    
    public static String replaceAll(String text, String searchString, String replacement)
    {
        return replace(text, searchString, replacement, -1);
    }
    
    public static String getFileNameFromURL(String url)
    {
        if (url != null)
        {
            int parameterIndex = url.indexOf('?');
            // The last '/' before the query, so a '/' inside the query is not taken.
            int index = url.lastIndexOf('/', parameterIndex < 0 ? url.length() : parameterIndex) + 1;
            url = url.substring(index, parameterIndex < 0 ? url.length() : parameterIndex);
        }
        return url;
    }

    /**
     * Each char is drawn independently with Math.random from the 62 letters and digits. (int)(62 *
     * r) with r in [0, 1) always lies in 0 to 61. A len of zero or less gives an empty string.
     */
    public static String generateRandomString(int len)
    {
        final String charSet =
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                        "1234567890";
        StringBuffer sb = new StringBuffer();
        int iMaxLen = charSet.length();
        for (int i = 0; i < len; i++)
            sb.append(charSet.charAt((int)(iMaxLen * Math.random())));
        return sb.toString();
    }
}
