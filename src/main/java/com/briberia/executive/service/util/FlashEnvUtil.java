/*
 * Reads and writes named environment variables through the fw_printenv and fw_setenv commands,
 * parsing the standard output and treating any error output as failure.
 */
package com.briberia.executive.service.util;

import com.briberia.commons.process.ProcessUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.lang.StringUtils;

public class FlashEnvUtil
{
	public static String getFlashProperty(String key, String def)
	{
		StringWriter sw = new StringWriter();
		StringWriter sw1 = new StringWriter();
		String result = def;
		try
		{
			ProcessUtil.loadProcess("fw_printenv " + key, sw, sw1);
			if (!StringUtils.isEmpty(sw.toString()))
			{
				String[] adr = sw.toString().split("=", 2);
				if (adr.length == 2 && adr[1].length() > 1)// more than the newline at the end
				{
					result = adr[1];
					result = result.substring(0, result.length() - 1);// removing newline at the end
				}
			}
		}
		catch (IOException e)
		{
			// keep the default value
		}
		return result;
	}

	public static void setFlashProperty(String key, String value) throws Exception
	{
		StringWriter sw = new StringWriter();
		StringWriter sw1 = new StringWriter();

		String cmd = "fw_setenv " + key + " " + value;
		ProcessUtil.loadProcess(cmd, sw, sw1);
		// Any text on the error stream counts as failure.
		if (!StringUtils.isEmpty(sw1.toString()))
		{
			throw new Exception("command [" + cmd + "] returned error [" + sw1.toString() + "]");
		}
	}
}
