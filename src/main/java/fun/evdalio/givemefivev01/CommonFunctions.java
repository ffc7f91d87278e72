/*
 * Stateless static helpers shared across the app: today's date and a date some days ahead as
 * yyyy-MM-dd strings, word capitalising, space removal, comma joining, decimal rounding,
 * converting musical bars to milliseconds, and mapping a category number to a color resource id.
 * Each call builds its own formatters and calendar, so no helper depends on another or on earlier
 * calls.
 */
package fun.evdalio.givemefivev01;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CommonFunctions {

    public static String getCurrentDate(){
        // Uses the device's default locale for the digits, so the same day can be written with
        // different numerals on different devices.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    /**
     * Formats now as a day string and parses it back, which drops the time of day before duration
     * days are added. A duration of 7 gives the date a week from today, and a negative one goes
     * backwards. If parsing fails, the calendar keeps the current time and the date part still
     * comes out the same.
     */
    public static String addDaysToCurrentDate(Integer duration){
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat simpledateformat_locale= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        Calendar c = Calendar.getInstance();

        try {
            c.setTime(simpledateformat.parse(simpledateformat_locale.format(date)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(c.DATE, duration);

        return simpledateformat.format(c.getTime());
    }

    /**
     * Splits on single spaces and upper-cases only the first letter of each piece, leaving the
     * rest as it was. "hello  world" becomes "Hello  World", with the double space kept through an
     * empty piece. Trailing spaces are lost because split drops trailing empty pieces, and empty
     * input returns "".
     */
    public static String toTitleStyle(String string){
        String string_titlestyle = "";
        if(!string.isEmpty()){
            String[] string_splitted = string.split(" ");
            for (int i = 0; i < string_splitted.length; i++) {
                // The empty check avoids substring(0, 1) on an empty piece, which would throw.
                String word = string_splitted[i].isEmpty() ? "" : string_splitted[i].substring(0, 1).toUpperCase() + string_splitted[i].substring(1);
                if(i == 0){
                    string_titlestyle = string_titlestyle + word;
                }
                else{
                    string_titlestyle = string_titlestyle + " " + word;
                }
            }
        }
        return string_titlestyle;
    }

    public static Double roundToNDigits(Double value, Integer digits){
        // The scale is 10 to the power of digits, so roundToNDigits(3.14159, 2) scales by 100 and
        // gives 314 / 100.0 = 3.14.
        return Math.round(value * Math.pow(10, digits)) / Math.pow(10, digits);
    }

    /**
     * Removes every ordinary space one at a time until none is left, so "a b c" becomes "abc".
     * Tabs and other whitespace are kept.
     */
    public static String removeBlancs(String string){
        while (string.contains(" ")){
            string = string.substring(0, string.indexOf(" ")) + string.substring(string.indexOf(" ") + 1);
        }
        return string;
    }

    /**
     * Joins the toString of each element with commas and no spaces: [1, 2, 3] gives "1,2,3" and an
     * empty list gives "".
     */
    public static String arraylistToString(ArrayList array){
        String string = "";
        for (int i = 0; i < array.size(); i++){
            if(i == 0){
                string = array.get(0).toString();
            }
            else{
                string =  string + "," + array.get(i).toString();
            }
        }
        return string;
    }

    /**
     * Capitalises the first character and lower-cases all the rest, so "hELLO wORLD" becomes
     * "Hello world", not a per-word capitalisation.
     */
    public static String toUpperCase(String string){
        if (!string.isEmpty()) {
            string = string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
        }
        else{
            string = "";
        }
        return string;
    }

    /**
     * Each bar holds bpb beats of 60000 / bpm milliseconds. 4 bars at 120 bpm with 4 beats per bar
     * gives 4 * 4 * 60000 / 120 = 8000.
     */
    public static Integer barsToMilliSeconds(Integer bars, Integer bpm, Integer bpb){
        // Plain integer arithmetic, truncated at each step. bars * bpb * 60000 can overflow for
        // large inputs. A bpm of 0 throws.
        return bars * bpb * 60000 / bpm;
    }

    /**
     * Returns a color resource id, not a color value. Null or any number outside 1 to 5 falls
     * through to the default colorMarkedField.
     */
    public static Integer getColorMarkedField(Integer category){
        Integer color_marked_fields= R.color.colorMarkedField;
        if(category != null) {
            switch (category) {
                case 1:
                    color_marked_fields = R.color.colorMarkedFieldLove;
                    break;
                case 2:
                    color_marked_fields = R.color.colorMarkedFieldLiberty;
                    break;
                case 3:
                    color_marked_fields = R.color.colorMarkedFieldNature;
                    break;
                case 4:
                    color_marked_fields = R.color.colorMarkedFieldHope;
                    break;
                case 5:
                    color_marked_fields = R.color.colorMarkedFieldFaith;
                    break;
            }
        }
        return color_marked_fields;
    }
}
