package com.torbevia.tinydungeon2.all;

/**
 * Turns message text as the log and the save list keep it into the HTML that ExTextView shows.
 */
public class ExUtils
{
    /** The glyphs that TString draws from the exch images, in image order. */
    private static final String ExCharacters = "\u2026\uff5e\u2015\u25cb";

    /**
     * Newlines become line breaks, a leading 【name】 line is set in bold, the glyphs that TString
     * draws as exch000 to exch003 become images, and TString's escapes are turned into their HTML
     * form: \n a line break, \c0xAARRGGBB a font colour, \h a heart, \NNN the image exchNNN when
     * that image exists. \w waits have no HTML form and are dropped.
     */
    public static String convertTag(String text)
    {
        if (text == null)
            return "";
        StringBuilder html = new StringBuilder();
        boolean font = false;
        int i = 0;
        if (text.startsWith("\u3010"))
        {
            int end = text.indexOf('\n');
            if (end < 0)
                end = text.length();
            html.append("<b>").append(escape(text.substring(0, end))).append("</b>");
            i = end;
        }
        while (i < text.length())
        {
            char c = text.charAt(i++);
            if (c == '\n')
            {
                html.append("<br>");
            }
            else if (ExCharacters.indexOf(c) >= 0)
            {
                html.append(image(ExCharacters.indexOf(c)));
            }
            else if (c != '\\' || i >= text.length())
            {
                html.append(escape(String.valueOf(c)));
            }
            else
            {
                char code = text.charAt(i++);
                if (code == 'n')
                {
                    html.append("<br>");
                }
                else if (code == 'h')
                {
                    html.append("&#9829;");
                }
                else if (code == 'c' && text.startsWith("0x", i) && i + 10 <= text.length())
                {
                    if (font)
                        html.append("</font>");
                    html.append("<font color=\"#").append(text.substring(i + 4, i + 10)).append("\">");
                    font = true;
                    i += 10;
                }
                else if (code == 'w' || (code >= '0' && code <= '9'))
                {
                    int start = code == 'w' ? i : i - 1;
                    int end = start;
                    while (end < text.length() && end - start < 3 && Character.isDigit(text.charAt(end)))
                        end++;
                    if (code != 'w' && Integer.parseInt(text.substring(start, end)) < ExCharacters.length())
                        html.append(image(Integer.parseInt(text.substring(start, end))));
                    i = end;
                }
                else
                {
                    html.append(escape(String.valueOf(code)));
                }
            }
        }
        if (font)
            html.append("</font>");
        return html.toString();
    }

    private static String image(int index)
    {
        return "<img src=\"exch" + String.format("%03d", index) + "\">";
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
