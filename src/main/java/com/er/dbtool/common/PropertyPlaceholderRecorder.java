/*
 * A Spring placeholder configurer that keeps the merged properties so they can be looked up by
 * key. When the system property propertiesEncrypted is "true", it also decodes the JDBC username,
 * password and url values in place before placeholders are resolved. AES is used when
 * enableAESEncrypt is "true", and DES otherwise.
 */
package com.er.dbtool.common;

import com.fenverio.robotface.util.AESUtil;
import com.fenverio.robotface.util.DESUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PropertyPlaceholderRecorder extends PropertyPlaceholderConfigurer {
	
	private Properties properties;
	
	public Properties getProperites() {
		return properties;
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}
	
	@Override
	protected Properties mergeProperties() throws IOException {
		// The merged set is stored so that getProperty and getProperites can read it later. Until
		// Spring calls this method the field is null.
		return properties = super.mergeProperties();
	}
	
	@Override
	protected void convertProperties(Properties props) {
		super.convertProperties(props);
		if ("true".equals(System.getProperty("propertiesEncrypted"))) {
			try {
				Map.Entry<Object, Object> ent = null;
				String key = null;
				String val = null;
				for (Iterator<Map.Entry<Object, Object>> iter = props.entrySet().iterator(); iter .hasNext();) {
					ent = iter.next();
					key = (String) ent.getKey();
					// A key qualifies only if it contains "jdbc" together with "username",
					// "password" or "url".
					if (key.contains("jdbc") &&
							(key.contains("username") || key.contains("password") || key.contains("url"))) {
						val = (String) ent.getValue();
						if ("true".equals(System.getProperty("enableAESEncrypt"))) {
							props.put(key, AESUtil.decrypt(val));
						} else {
							props.put(key, DESUtil.decode(val));
						}
					}
				}
			} catch (Exception ignored) {}
		}
	}

}
