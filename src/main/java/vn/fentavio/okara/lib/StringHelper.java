/*
 * Static helpers for display strings, mostly dates shown in Vietnamese relative to the
 * Asia/Bangkok clock. The String overloads of the relative-date and age methods parse "yyyy-MM-dd
 * HH:mm:ss" in that zone and pass the Date on. A parse failure becomes a null Date, which yields
 * "" or 0. Each call builds its own SimpleDateFormat and Calendar, so no state is shared between
 * calls. The rest covers MD5 hex hashing, blank checks, minute:second text and pattern-based date
 * conversion.
 */
package vn.fentavio.okara.lib;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class StringHelper {
	/**
	 * Parse errors are swallowed, leaving d null so the Date overload returns an empty string.
	 */
	public static String getHumanReadableDate(String sDate){
		Date d = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
			d = sdf.parse(sDate);
		}catch(ParseException e){
			
		}
		
		return getHumanReadableDate(d);
	}
	public static String getHumanReadableDate(Date date){
		if(date==null) return "";
		// Both calendars use the Bangkok zone, so the YEAR and WEEK_OF_YEAR fields compared below
		// come from the same wall clock; week numbering still follows the default locale.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Bangkok"));
		Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Asia/Bangkok"));
		time.setTime(date);
		String result = "";
		
		// Only past or present times are described relatively; a future time falls to the last
		// else and is printed with its full date and year.
		if(now.compareTo(time)>=0){
			if(now.get(Calendar.YEAR)==time.get(Calendar.YEAR)){
				//Differences (sub dates)
				//Float because we need ceil.
				float subDates = (now.getTimeInMillis()/1000 - time.getTimeInMillis()/1000);
				// Splits the elapsed whole seconds, e.g. 3725 s gives 5 seconds, 62 % 60 = 2
				// minutes and 1 hour.
				int seconds = (int)(subDates)%60;
				int minutes = (int)(subDates/60f)%60 ;
				int hours = (int)(subDates/60f/60f)%24;
				// Below one day the quotient is truncated, above one it is rounded up: 20 hours
				// gives 0.83 → 0, and 30 hours gives 1.25 → 2.
				int days = (int)(subDates/60f/60f/24f>1f?Math.ceil(subDates/60f/60f/24f):subDates/60f/60f/24f);
				
				if(days>1){
					// Same week number: show the weekday name with the time; otherwise show day
					// and month with the time.
					if(now.get(Calendar.WEEK_OF_YEAR)==time.get(Calendar.WEEK_OF_YEAR)){
						//Day of week ago
						switch(time.get(Calendar.DAY_OF_WEEK)){
							case Calendar.SUNDAY:
								result = "Chủ nhật";
								break;
							case Calendar.MONDAY:
								result = "Thứ hai";
								break;
							case Calendar.TUESDAY:
								result = "Thứ ba";
								break;
							case Calendar.WEDNESDAY:
								result = "Thứ tư";
								break;
							case Calendar.THURSDAY:
								result = "Thứ năm";
								break;
							case Calendar.FRIDAY:
								result = "Thứ sáu";
								break;
							case Calendar.SATURDAY:
								result = "Thứ bảy";
								break;
						}
						// The weekday label is quoted so the pattern treats it as literal text and
						// only HH:mm is taken from the date.
						SimpleDateFormat sdf = new SimpleDateFormat("'"+result+"' 'lúc' HH:mm", new Locale("en"));
						sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
						result = sdf.format(date);
						return result;
					}else{
						//date ago
						SimpleDateFormat sdf = new SimpleDateFormat("dd 'tháng' MM 'lúc' HH:mm", new Locale("en"));
						sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
						result = sdf.format(date);
						return result;
					}
				}else if(days==1){
					// Unlike the other date branches, this one does not return here; it falls
					// through to the final return.
					SimpleDateFormat sdf = new SimpleDateFormat("'Hôm qua lúc' HH:mm", new Locale("en"));
					sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
					result = sdf.format(date); 
				}else if(hours == 1 && days==0){
					//1 hour ago
					result = "1 giờ trước";
				}else if(minutes==1 && hours==0 && days==0){
					//1 minutes ago
					result = "1 phút trước";
				}else if(hours>0 && days==0){
					//hours
					result = hours+" giờ trước";
				}else if(minutes>0 && hours==0 && days==0){
					//minutes
					result = minutes+" phút trước";
				}else if(hours==0 && days==0 && minutes==0){
					//seconds
					result = ((seconds<1)?1:seconds) + " giây trước";
					// Under a minute: a difference of 0 seconds is still shown as 1 second.
					return result;
				}
			}else{
				//yyyy ago
				SimpleDateFormat sdf = new SimpleDateFormat("dd 'tháng' MM yyyy 'lúc' HH:mm", new Locale("en"));
				sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
				result = sdf.format(date);
				return result;
			}
		}else{
			//yyyy ago
			SimpleDateFormat sdf = new SimpleDateFormat("dd 'tháng' MM yyyy 'lúc' HH:mm", new Locale("en"));
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
			result = sdf.format(date);
			return result;
		}
		// Reached by the branches that only assign result, such as yesterday, hours and minutes.
		return result;
	}
	
	/**
	 * String concatenation gives plain decimal digits with no grouping separators.
	 */
	public static String formatNumber(int number){
		return number+"";
	}
	public static int getAgeFromDate(String sDate){
		// Null, empty or whitespace-only input counts as age 0 without parsing.
		if(sDate==null||sDate.trim().length()<1){
			return 0;
		}
		
		Date d = null;
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("en"));
			sdf.setTimeZone(TimeZone.getTimeZone("Asia/Bangkok"));
			d = sdf.parse(sDate);
		}catch(ParseException e){
			
		}
		
		return getAgeFromDate(d);
	}
	public static int getAgeFromDate(Date date){
		if(date==null) return 0;
		int age = 0;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Bangkok"));
		Calendar d = Calendar.getInstance(TimeZone.getTimeZone("Asia/Bangkok"));
		d.setTime(date);
		// Whole years lived: the year difference, minus one when this year's birthday (month, then
		// day) hasn't come yet; e.g. birth month 8 day 15, checked in month 3 of a year 24 later,
		// gives 23.
		age = now.get(Calendar.YEAR) - d.get(Calendar.YEAR);
		if(now.get(Calendar.MONTH)<d.get(Calendar.MONTH) || (now.get(Calendar.MONTH)==d.get(Calendar.MONTH) && now.get(Calendar.DATE)<d.get(Calendar.DATE))){
			age--;
		}
		// A birth date in the future would give a negative age, which is clamped to 0.
		if(age<0){
			age=0;
		}
		return age;
	}
	/**
	 * Only the first character is upper-cased and the rest is left as is; null or empty gives an
	 * empty string.
	 */
	public static String Capitalize(String word){
		if(word==null||word.length()==0)
			return "";
		char c = word.charAt(0);
		if(Character.isUpperCase(c)){
			return word;
		}else{
			return Character.toUpperCase(c) + word.substring(1);
		}
	}
	public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // getBytes() uses the platform default charset, so the hash of non-ASCII text depends
            // on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns the signed byte into 0–255 before hex conversion, e.g.
                // byte -1 becomes ff.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();
            
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
	}
	public static boolean isBlank(String str) {
        // isWhitespace returns false for an empty string, so the length check is what makes empty
        // count as blank.
        return (str == null || str.length() == 0 || isWhitespace(str));
    }
	
	public static boolean isNullOrEmpty(String string){
		return (string == null || string.length() == 0);
	}
	
	public static boolean isNullOrWhitespace(String string){
		// Unlike isBlank, an empty string gives false here, because isWhitespace needs at least
		// one character.
		return (string == null || isWhitespace(string));
	}
    /**
     * True only for a non-empty string whose every character passes Character.isWhitespace.
     */
    private static boolean isWhitespace(String s)
    {
        int l = s.length();
        if (l > 0)
        {
            for (int i = 0; i < l; i++)
                if (!Character.isWhitespace(s.charAt(i)))
                    return false;
            return true;
        }
        else
            return false;
    }
    
    //Format: mm:ss (minutes are not wrapped at one hour)
	public static String convertMilisecondsToTimeString(int millis){

		double seconds = 0, minutes = 0;
		
		// Integer division drops the milliseconds before the doubles are assigned, e.g. 125000 ms
		// → 125 s → "02:05".
		seconds = (millis/1000)%60;
		minutes = (millis/1000)/60;
		
		return String.format("%02d:%02d", (int)minutes, (int)seconds);
	}
	public static boolean isToDay(Date date) {
	    // No zone is set here, so today is judged in the default time zone, not Bangkok as
	    // elsewhere in this class.
	    SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
	    Date now = new Date();

	    String sdate0 = sdf.format(date);
	    String sdate1 = sdf.format(now);

	     if(sdate0.equals(sdate1))
	      return true;
	     else
	      return false;
	}
	public static String convertDateToString(String pattern, Date date) {
		// Uses the default locale and time zone.
		SimpleDateFormat simpleDate = new SimpleDateFormat(pattern);
		 return simpleDate.format(date);
	}
	public static Date convertStringToDate(String pattern, String time) {
		  DateFormat formatter = new SimpleDateFormat(pattern);
		  Date date = null;
		  try {
		   // On success the parsed date is echoed to standard output; on failure the stack trace
		   // is printed and null is returned.
		   date = formatter.parse(time);
		   System.out.println(formatter.format(date));
		  } catch (ParseException e) {
		   e.printStackTrace();
		  }
		  return date;
	 }

}
