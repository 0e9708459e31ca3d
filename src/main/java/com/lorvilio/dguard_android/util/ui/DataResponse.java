/*
 * Holds a response's content type, body and Last-Modified text, and turns the Last-Modified value
 * into several display strings. Each getter parses the stored text with the English HTTP-date
 * pattern and re-formats it; a ParseException prints its stack trace and yields an empty string.
 */
package com.lorvilio.dguard_android.util.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DataResponse {
    private String contentType;
    private String bodyString;
    private String lastModified;
    /**
     * Parsing uses Locale.US so English day and month names match whatever the device language;
     * the display formats use the default locale and time zone.
     */
    private SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private SimpleDateFormat formatHour = new SimpleDateFormat("HH:mm:ss");
    private SimpleDateFormat formatPTBR = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat formatWeekDayHour = new SimpleDateFormat("EEEE, HH:mm:ss", Locale.getDefault());
    private SimpleDateFormat formatFullPTBR = new SimpleDateFormat("EEEE, dd/MM/yyyy HH:mm:ss", Locale.getDefault());

    /**
     * Package-private, so only classes in this package create instances.
     */
    DataResponse(){

    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setBodyString(String bodyString) {
        this.bodyString = bodyString;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getHour(){
        try {
            return formatHour.format(format.parse(getLastModified()));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getDayAndHour(){
        try {
            return formatPTBR.format(format.parse(getLastModified()));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getWeekDayAndHour(){
        try {
            // capitalize uppercases only the first character, so a weekday name that the default
            // locale writes in lower case starts with a capital.
            return StringUtils.capitalize(formatWeekDayHour.format(format.parse(getLastModified())));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getFullDayAndHour(){
        try {
            return formatFullPTBR.format(format.parse(getLastModified()));
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    public boolean isText(){
        // Only this exact header string counts as text; contentType must be set first, since
        // equals on a null field throws.
        if(contentType.equals("text/plain; charset=ISO-8859-1"))
            return true;
        else
            return false;
    }

}
