/*
 * Looks up localized message text for dotted keys. The locale comes from the calling thread's
 * I18nContext; failing that, the default is taken from the dbtool.locale system property, then
 * /app.properties, then an injected property recorder, then zh_CN, in that order. The static t
 * methods share one instance, creating it on first use, and any later construction replaces it.
 * getText picks the most specific bundle named after the key's segments and fills MessageFormat
 * placeholders, blanking them when no arguments are given.
 */
package com.fenverio.dbtool.common;

import com.er.dbtool.common.PropertyPlaceholderRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 国际化处理工具类
 * 
 */
public class I18nUtil {
	/**
	 * Holds the last instance constructed; getInstance and both t methods create one when it is
	 * still null.
	 */
	static I18nUtil util=null;

    public I18nUtil() {
        util=this;
    }
    public static I18nUtil getInstance(){
    	if(util==null){
    		new I18nUtil();
    	}
    	return util;
    }
    
	public static String t(String key, Object... args) {
		if(util==null){
			new I18nUtil();
		}
		return util.getText(key, args);
	}
	
	public static String t(String key,Locale l, Object... args) {
		if(util==null){
			new I18nUtil();
		}
		return util.getText(key, l,args);
	}
	
	public static Locale getDefaultLocale(){
		return getInstance().getDefaultLocale0();
	}
	
	private static final Log log=LogFactory.getLog(I18nUtil.class);
	
	public String getDefaultLocalStr(){
		String locale=System.getProperty("dbtool.locale");
    	if(locale==null){
    		locale=System.getProperties().getProperty("dbtool.locale");
    	}
    	if(locale==null){
    		//从类路径下取
    		InputStream is = I18nUtil.class.getResourceAsStream("/app.properties");
    		if (is != null) {
    			Properties props = new Properties();
    			try {
    				props.load(is);
    				locale=props.getProperty("dbtool.locale");
    			} catch (IOException e) {
    				e.printStackTrace();
    			}finally{
    				try {
    					if(is!=null){
    						is.close();
    					}
    				} catch (IOException e2) {
    				}
    			}
    		}
    	}
    	if(StringUtils.isNotBlank(locale)){
    		return locale;
    	}
		// Read only when neither the system property nor /app.properties gives a nonblank locale;
		// with no injected recorder, zh_CN is the default.
		if(propertyConfigurer==null){
			return "zh_CN";
		}
		
		locale=propertyConfigurer.getProperty("dbtool.locale");
		if(StringUtils.isBlank(locale)){
			locale="zh_CN";
		}
		return locale;
	}
	
	public Locale getDefaultLocale0(){
		return toLocale(getDefaultLocalStr());
	}
	
	String getText(String key, Object... args) {
		return getText(key, getLocale(), args);
	}
	
	/**
	 * Matches a numbered placeholder such as {0} with optional runs of single quotes on either
	 * side, used to count placeholders that are not quoted out.
	 */
	Pattern p=Pattern.compile("('+)?\\{\\d+\\}('+)?");
	
	String getText(String key, Locale l, Object... args) {
		if(l==null){
			l=getDefaultLocale();
		}
		String basename="message";
		ResourceBundle bundle=null;
		String[] path=StringUtils.split(key, ".");
		int i=path.length-1;
		//按key的路径查找对应的国际化资源文件,从文件名的最后部分开始找
		for(;i>=0;--i){
			try{
				//用'-'分隔的认为是原key的一部分
				if(path[i].contains("-")){
					continue;
				}
				// Example: key "a.b.c" tries bundle message-a-b-c, then message-a-b, then
				// message-a, keeping the first found; if none exists, the plain "message" bundle
				// below is used.
				bundle = ResourceBundle.getBundle(basename+"-"+StringUtils.join(path,"-",0,i+1), l);
				break;
			}catch(MissingResourceException e){
			}
		}
		try{
			if(bundle==null){
				bundle = ResourceBundle.getBundle(basename, l);
			}
		}catch(MissingResourceException e){
			log.error("no resource bundle found for basename:"+basename+".properties");
		}
		// With no bundle at all, or no entry for the key below, the key itself is returned.
		if(bundle==null){
			return key;
		}
		try{
			String string=bundle.getString(key);
			if(args.length==0){
				//TODO 处理classstatus.unknow=\u72b6\u6001\u672a\u77e5{0,number}
				int n=0;//需要格式化的变量数
				Matcher matcher=p.matcher(string);
				while(matcher.find()){
					String pre=matcher.group(1);
					String post=matcher.group(2);
					//偶数个'表示单引号包围或者未被单引号包围
					if((StringUtils.isBlank(pre)&&StringUtils.isBlank(post))||(StringUtils.isNotBlank(pre)&&pre.length()%2==0&&StringUtils.isNotBlank(post)&&post.length()%2==0)){
						n++;
					}
				}
				if(n>0){
					// Empty strings fill the counted placeholders so MessageFormat still runs and
					// its quote rules apply; with none counted, the raw string is returned.
					args=new String[n];
					for(i=0;i<args.length;++i){
						args[i]="";
					}
				}
			}
			return args.length>0?MessageFormat.format(string,args):string;
		}catch(MissingResourceException e){
		}
		return key;
	}
	
	public static void main(String[] args){
		// MessageFormat renders the null argument as the text null.
		System.out.println(MessageFormat.format("test{0}",new String[1]));
	}
	
	public static Locale getLocale(){
		I18nContext context = I18nContext.getContext();
		// Null when this thread never called setLocale; getText then uses the default locale.
		return (Locale) context.getAttributes().get("locale");
	}
	
	public static void setLocale(Locale l){
		I18nContext.getContext().getAttributes().put("locale",l);
	}
	
	/**
	 * "en_US" gives language en and country US; any other nonblank string, such as "en" or
	 * "a_b_c", becomes a language-only Locale of the whole string; blank input gives null.
	 */
	public static Locale toLocale(String localeString){
    	if(StringUtils.isNotBlank(localeString)){
    		String[] part=localeString.split("_");
    		if(part.length==2){
    			return new Locale(part[0],part[1]);
    		}
    		return new Locale(localeString);
    	}
    	return null;
    }
	private PropertyPlaceholderRecorder propertyConfigurer ;

	/**
	 * Set by /app.xml, whose context thereby also makes this the shared instance.
	 */
	public void setPropertyConfigurer(PropertyPlaceholderRecorder propertyConfigurer) {
		this.propertyConfigurer = propertyConfigurer;
	}
}
