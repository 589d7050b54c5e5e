/*
 * String helpers for numbers and URLs. They format a double to a chosen precision, swap
 * pipe-delimited placeholders for ids, rewrite session and device-time values inside a query
 * string, and join a Hashtable into an encoded query string. The methods are independent and keep
 * no state.
 */
package za.co.obvedor.geolytic.util;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class StringUtil {

    /**
     * numofDecimals <= 0 rounds to a whole number with no grouping. Values from 1 to 6 set that
     * many maximum fraction digits with US grouping, and larger values keep the cap of 2. For
     * 1234.5678, 0 gives 1235, 3 gives 1,234.568 and 8 gives 1,234.57.
     */
    public static String formatNumber(double value, int numofDecimals){
        String formattedString;

        NumberFormat formatter = NumberFormat.getInstance(Locale.US);
        formatter.setMaximumFractionDigits(2);

        if(numofDecimals<=0){
            long rounded = Math.round(value);
            formattedString = rounded + "";
        }else{
            if(numofDecimals<=6)
                formatter.setMaximumFractionDigits(numofDecimals);
            formattedString = formatter.format(value);
        }
        return formattedString;
    }
	
	/*
	 * 
	 * REPLACE PLACE HOLDERS ENTERED USING A CHARACTER REPRESENTED BE PIPE DELIMITTERS
	 * 
	 */
	public static String replacePlaceholders(String str,String cardId,String appId, String navId){
		
		// Non-empty segment 0 becomes appId, 1 becomes cardId, and 7 and 9 become navId. Each replace
		// hits every occurrence in the whole string, in that order, so text inserted earlier can be
		// matched by a later segment.
		String modString=str;
		String[] arrStr;
		// split drops trailing empty segments, so the length checks guard against short arrays.
		// For "A|B" with appId x and cardId y, the result is "x|y"; the pipes stay in the string.
		arrStr=str.split("\\|");
		
		
		if(arrStr!=null && arrStr.length>0){
			
			if(arrStr.length>0 && !arrStr[0].isEmpty()){
				
				modString=	modString.replace(arrStr[0], appId);
			}
			
			if(arrStr.length>1 && !arrStr[1].isEmpty()){
				 
				modString=modString.replace(arrStr[1], cardId);
			}
			
			if(arrStr.length>=8 && !arrStr[7].isEmpty()){
				
				modString=modString.replace(arrStr[7], navId);
			}
			
			if(arrStr.length>=10 && !arrStr[9].isEmpty()){
				
				modString=modString.replace(arrStr[9], navId);
			}
		}
		
		return modString;
	}
	/**
	 * Only the last app_session_id value is replaced, from after its = up to the next & or the
	 * end. device_time and device_sent_time are rewritten only when app_session_id is present. A
	 * URL with only nav_session_id comes back unchanged, and any exception turns the result into
	 * the string Error. For example, a?app_session_id=old&x=1 with appSessionId new becomes
	 * a?app_session_id=new&x=1.
	 */
	public static String  updateSessionParams(String url, String appSessionId,String cardSessionId, String navSessionId,String deviceTime){
		
			if(url==null ||url.length()<=0)
				return url;
			if(!url.contains("app_session_id=") && !url.contains("nav_session_id=")){
					
				return url;
			}
			if(url.contains("app_session_id=")){
			
				try{
				
					int startIndex=url.lastIndexOf("app_session_id=");
					startIndex=url.indexOf("=",startIndex);
					int endIndex=url.indexOf("&",startIndex+1);
					
					String portion1=url.substring(0, startIndex+1);
					Logger.debug("StringUtil", "First Portion : "+portion1);
					
					String portion2= "";
					if(endIndex<0){
						
						endIndex=url.length()-1;
					}else
						portion2=url.substring(endIndex);
					
					url= portion1+ URLEncoder.encode(appSessionId, "UTF-8")+portion2;
					
					//REPLACE DEVICE TIME
					if(url.contains("device_time=")){
						
						startIndex=url.lastIndexOf("device_time=");
						startIndex=url.indexOf("=",startIndex);
						endIndex=url.indexOf("&",startIndex+1);
						
						portion1=url.substring(0, startIndex+1);
						Logger.debug("StringUtil", "First Portion DeviceTimeparam: "+portion1);
						
						portion2= "";
						if(endIndex<1){
							
							endIndex=url.length()-1;
						}else
							portion2=url.substring(endIndex);
						
						url= portion1+ URLEncoder.encode(deviceTime, "UTF-8")+portion2;
					}
					
					//REPLACE sEND DEVICE TIME
					if(url.contains("device_sent_time=")){
						
						startIndex=url.lastIndexOf("device_sent_time=");
						startIndex=url.indexOf("=",startIndex);
						endIndex=url.indexOf("&",startIndex+1);
						
						portion1=url.substring(0, startIndex+1);
						Logger.debug("StringUtil", "First Portion DeviceTimeparam: "+portion1);
						
						portion2= "";
						if(endIndex<0){
							
							endIndex=url.length()-1;
						}else
							portion2=url.substring(endIndex);
						
						url= portion1+ URLEncoder.encode(deviceTime, "UTF-8")+portion2;
					}
					
					Logger.info("StringUtil", "Returning String   :: "+url);
				}catch(Exception exc){
					
					Logger.logException(exc);
					url="Error";
				}
			}
		
		return url;
		
	}
	
	/**
	 * Null params give an empty string. An exception part-way is logged, and the pairs built so
	 * far are returned. Values are encoded as UTF-8; keys are not.
	 */
	public static String toQueryString(Hashtable<String, String> params){
		
		StringBuffer sbUrl = new StringBuffer();
		if(params!=null){
			
			try{
				
				String key;
				String value;
				
				//ADD ANY PARAMETERS IF REQUIRED
				
				int count=0;
				Enumeration<String> enumKey = params.keys();
				
				while (enumKey.hasMoreElements()) {
					
					key = enumKey.nextElement();
					value= params.get(key);
					
					if(count>0) sbUrl.append("&");
					sbUrl.append(key);
					sbUrl.append("=");
					sbUrl.append(URLEncoder.encode(value, "UTF-8"));
					count++;
				}
				
			}catch(Exception exc){
				
				Logger.logException(exc);
			}
		}
		return sbUrl.toString();
	}
}
