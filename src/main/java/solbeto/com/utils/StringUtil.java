/*
 * Static string helpers for trimming, quiz-title parsing, digit extraction, random names and
 * durations, plus the shared isfirst flag used by the update download.
 */
package solbeto.com.utils;

import android.media.MediaPlayer;

import java.util.Random;

public class StringUtil {

	/**
	 * true while no update download is running.
	 */
	public static Boolean isfirst= true;
    //截取字符串
	public static String subStringCN(String str, int leng) {
		if(str == null)
			return str;
		StringBuffer result = new StringBuffer();
		char[] ch = str.trim().toCharArray();
		int length = 0;
		for (int i = 0; i < ch.length; i++) {
			// Chars with codes of 161 or more count as width 2.
			if (ch[i] >= 161) {
				length += 2;
			} else {
				length++;
			}

		}
		if (length <= leng) {
			return str;
		} else {
			length = 0;
			for (int i = 0; i < ch.length; i++) {
				if (ch[i] >= 161) {
					length += 2;
					// Three width units stay reserved for "...". With leng 10, "abcdefghijkl"
					// becomes "abcdefg...".
					if (leng >= (length + 3)) {
						result.append(ch[i]);
					} else {
						break;
					}
				} else {
					length++;
					if (leng >= (length + 3)) {
						result.append(ch[i]);
					} else {
						break;
					}
				}
			}
			result.append("...");
			return result.toString();
		}
	}



	/*
	 *试题去除第
	 */
	public static String subStringdel(String str) {

			str = str.replace("第","");
			str = str.replace("题【单选】：","");
			str = str.replace("题【判断】：","");
			str = str.replace("题【多选】：","");

		return str;
	}

/*
   *取试题的类型
 */
	public static String gettype(String str) {
		String gy="";

		// Later checks overwrite earlier ones, so multiple choice beats single choice, and single
		// choice beats true/false.
		if(str.indexOf("判断") != -1) {
			gy="判断";
		}
		if(str.indexOf("单选") != -1) {
			gy="单选";
		}
		if(str.indexOf("多选") != -1) {
			gy="多选";
		}
		return gy;
	}
	/*
		取字符串中的数字
	 */
	public static String getnum(String str){
		String newstr = str.trim();
		String info   = "";
		if (newstr != null && !"".equals(newstr)) {
				for (int i = 0; i < newstr.length(); i++) {
					// Keeps ASCII digits and dots, so " 3.5分 " gives "3.5".
					if (newstr.charAt(i) >= 48 && newstr.charAt(i) <= 57) {
						info += newstr.charAt(i);
					}
					if (("" + newstr.charAt(i)).equals(".")){
						info += newstr.charAt(i);
					}
				}
							} else {
			info = "";
		}
		return info;
	}

	public static String getRandomString(int length) {
		String str = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(62);
			sb.append(str.charAt(number));
		}


		// For length 5, this gives the 13-digit millis followed by 5 random characters.
		return getTime()+sb.toString();
	}



	public static String getTime(){
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * Converts ms to mm:ss, so 125000 gives "02:05". Minutes are not capped, so 3725000 gives
	 * "62:05".
	 */
	public static String formatDuration(long duration){
		duration /= 1000;
		String minute = duration / 60 + "";
		if(minute.length() < 2){
			minute = 0+minute;
		}
		String second = duration % 60 + "";
		if(second.length() < 2){
			second = 0 + second;
		}
		return minute + ":" + second;
	}

	public static String removeReg(String str,String regx){
		if(regx != null){
			return str.replaceAll(regx,"");
		}else{
			// A null regex keeps only ASCII letters, spaces and the CJK range 4e00–9fa5.
			return str.replaceAll("[^a-zA-Z \u4e00-\u9fa5]", "");
		}
	}

	public static String getMusicDuration(String filePath){
		MediaPlayer iPlayer = null;
		int duration = 0;
		try {
			iPlayer = new MediaPlayer();
			iPlayer.reset();
			iPlayer.setDataSource(filePath);
			iPlayer.prepare();
			duration = iPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			iPlayer.release();
		}
		// If preparing fails, duration stays 0 and the result is "00:00".
		return formatDuration(duration);
	}

	public static long getMusicLongDuration(String filePath){
		MediaPlayer iPlayer = null;
		int duration = 0;
		try {
			iPlayer = new MediaPlayer();
			iPlayer.reset();
			iPlayer.setDataSource(filePath);
			iPlayer.prepare();
			duration = iPlayer.getDuration();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			iPlayer.release();
		}
		// The duration is in milliseconds, or 0 on failure.
		return duration;
	}

}
