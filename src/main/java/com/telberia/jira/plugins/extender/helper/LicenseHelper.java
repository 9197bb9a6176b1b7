package com.telberia.jira.plugins.extender.helper;

import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.inject.Named;

import org.apache.log4j.Logger;

/**
 * Reads the plugin's licence from UPM, and encrypts the content that the plugin exports
 * (dashboards, templates, clipboard storage) as plain ASCII text.
 */
@Named("licenseHelper")
public class LicenseHelper {

	private final static Logger log = Logger.getLogger(LicenseHelper.class);

	// The same key on every Jira instance, so that exported content can be imported on another one
	private final static String STORAGE_PASSPHRASE = "com.telberia.jira.plugins.extender.storage";
	private final static String CIPHER = "AES/CBC/PKCS5Padding";
	private final static int IV_LENGTH = 16;

	private final PluginLicenseManager pluginLicenseManager;

	public LicenseHelper(@ComponentImport PluginLicenseManager pluginLicenseManager) {
		this.pluginLicenseManager = pluginLicenseManager;
	}

	/**
	 * getPluginData: the plugin's licence, or null when there is none
	 */
	public PluginLicense getPluginData() {
		return pluginLicenseManager.getLicense().getOrNull();
	}

	/**
	 * isLicenseIsValid
	 */
	public boolean isLicenseIsValid() {
		PluginLicense pluginLicense = getPluginData();
		return pluginLicense != null && pluginLicense.isValid();
	}

	/**
	 * isAtlassianLicenseIsEvaluation
	 */
	public boolean isAtlassianLicenseIsEvaluation() {
		PluginLicense pluginLicense = getPluginData();
		return pluginLicense != null && pluginLicense.isEvaluation();
	}

	/**
	 * isSensitiveCustomer: no licence field marks a customer as sensitive
	 */
	public boolean isSensitiveCustomer() {
		return false;
	}

	/**
	 * isDataCenterLicense: Jira itself runs under a Data Center licence
	 */
	public boolean isDataCenterLicense() {
		return ComponentAccessor.getComponent(ClusterManager.class).isClusterLicensed();
	}

	/**
	 * getLicenseDetails: what the administration page shows of the licence
	 */
	public Map<String, Object> getLicenseDetails() {
		PluginLicense pluginLicense = getPluginData();
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("licensed", pluginLicense != null);
		details.put("valid", isLicenseIsValid());
		details.put("evaluation", isAtlassianLicenseIsEvaluation());
		details.put("dataCenter", isDataCenterLicense());
		details.put("expiryDate", pluginLicense != null && pluginLicense.getExpiryDate() != null ? pluginLicense.getExpiryDate() : "");
		return details;
	}

	/**
	 * encrypt: Base64 text of a random IV followed by the AES cipher text of the UTF-8 value
	 */
	public static String encrypt(String valueToEnc) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(valueToEnc.getBytes(StandardCharsets.UTF_8));
			byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
			System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
			return Base64.getEncoder().encodeToString(result);
		} catch (GeneralSecurityException e) {
			log.error("encrypt: " + e.getMessage());
			return null;
		}
	}

	/**
	 * decrypt: the value that encrypt was given, or null when the text is not such a value
	 */
	public static String decrypt(String encryptedValue) {
		try {
			byte[] data = Base64.getDecoder().decode(encryptedValue.trim());
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | RuntimeException e) {
			if (log.isDebugEnabled()) {
				log.debug("decrypt: " + e.getMessage());
			}
			return null;
		}
	}

	private static SecretKeySpec getKey() throws GeneralSecurityException {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(STORAGE_PASSPHRASE.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
	}
}
