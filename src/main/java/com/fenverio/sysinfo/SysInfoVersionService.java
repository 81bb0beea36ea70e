package com.fenverio.sysinfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The version of this build, from /version.properties that Maven fills from the pom.
 */
public class SysInfoVersionService {

	private static final SysInfoVersionService instance = new SysInfoVersionService();

	public static SysInfoVersionService getInstance() {
		return instance;
	}

	public String getVersion() {
		Properties props = new Properties();
		try (InputStream is = SysInfoVersionService.class.getResourceAsStream("/version.properties")) {
			props.load(is);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return props.getProperty("version");
	}
}
