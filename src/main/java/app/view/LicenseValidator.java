/*
 * Works out a license status once, when the class is loaded, from an XML license document and
 * keeps the outcome in a static result read through getCurrent. initialize loads a LicenseConfig
 * and runs validateKey, checkRemainingDays and checkVersion in a short-circuit chain, each writing
 * its message into a shared Holder. Only if all pass does resolveStatus choose RUNTIME, DEVELOPER
 * or INVALID. Every date parse goes through the single static dateFormat, and LicenseResult holds
 * a static field that changes the status of every result built after the first.
 */
package app.view;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.util.ConfigSource;
import app.util.Holder;
import app.util.Marker;
import app.util.Locales;
import app.util.NumberBase;
import app.util.NumberUtils;
import app.util.Strings;
import app.util.XmlLoader;

@Deprecated @Marker
final class LicenseValidator {
	/**
	 * Charset used both for the inline XML and for the bytes hashed by verifySignature.
	 */
	private static final String ENCODING = "UTF-8";
	@Deprecated @Marker enum LicenseStatus {
		/**
		 * No valid license key has been found.
		 */
		INVALID(2),

		/**
		 * A valid license key for development has been found.
		 */
		DEVELOPER(-41),

		/**
		 * A valid runtime license key has been found.
		 */
		RUNTIME(41);

		/**
		 * A magic number to represent an enumeration value.
		 */
		private final int code;

		private LicenseStatus(final int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}

		/**
		 * Linear search over the constants; any code other than 2, -41 or 41 throws
		 * IllegalArgumentException.
		 */
		static LicenseStatus fromCode(final int code) {
			for (LicenseStatus status : LicenseStatus.values()) {
				if (code == status.code) {
					return status;
				}
			}
			throw new IllegalArgumentException("Enum has no value " + code);
		}
	}
	@Deprecated @Marker static final class LicenseResult {

		/**
		 * The status of the license.
		 */
		private final LicenseStatus status;

		/**
		 * The validation message; printed when the status is invalid.
		 */
		private final String version;

		/**
		 * The message text; for a valid license the template with expanded placeholders.
		 */
		private final String expiry;

		// once a result has been created, every later one is forced to INVALID
		private static LicenseStatus lastStatus = LicenseStatus.INVALID;

		/**
		 * initialize fills this with the lower-cased host element, or with null when no license
		 * document was found.
		 */
		private final String customer;
		/**
		 * initialize fills this with the raw expiry-date element.
		 */
		private final String hash;
		@Deprecated @Marker @Nonnull final LicenseStatus getStatus() {
			return status;
		}

		LicenseResult(@Nonnull final LicenseStatus status,
				final String code, final String expiry, String customer, String hash) {
			// initialize builds exactly one result on each path, so current always keeps the
			// status it was given.
			if (lastStatus == LicenseStatus.RUNTIME) {
				this.status = LicenseStatus.INVALID;
			} else {
				this.status = status;
			}
			this.version = code;
			this.expiry = expiry;
			lastStatus = LicenseStatus.RUNTIME;
			this.customer = customer;
			this.hash = hash;
		}
		@Deprecated @Marker final String getCode() {
			return version;
		}
		@Deprecated @Marker final String getExpiry() {
			return expiry;
		}
		final String getCustomer() {
			return customer;
		}
		final String getHash() {
			return hash;
		}
		@Override
		public String toString() {
			// Prints the message on a separate thread only for an invalid result with a non-empty
			// message. The returned text is always empty, so callers use this for its side effect.
			if (LicenseStatus.INVALID == status && !Strings.isEmpty(version)) {
				new Thread(() -> System.err.println(version)).start();
			}
			return "";
		}
	}
	private static LicenseResult current;
	private static final long MILLIS_PER_DAY = 1000L * 3600 * 24;
	/**
	 * Pattern MM/dd/yyyy, e.g. 12/31/2030. A date without a time parses to the start of that day
	 * in the default time zone.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
	static {
		// Runs once, when the class is initialized, so getCurrent reflects the license as read at
		// that moment.
		initialize();
	}
	/**
	 * Returns the template element with its days and expiry placeholders replaced; a null template
	 * stays null. With no expiry date the days become the unlimited text. A date that has passed,
	 * is today or cannot be parsed gives "0", and a date 3.2 days ahead gives "4".
	 */
	private static String expandPlaceholders(final LicenseConfig config) {
		String template = config.getTemplate();
		if (template != null) {
			final String expirationDate = config.getExpiryDate();
			if (template.indexOf("${" + DfsVisitor.DAYS_VARIABLE + "}") >= 0) {
				String remainingDays = DfsVisitor.UNLIMITED_DAYS_TEXT;
				if (!Strings.isEmpty(expirationDate)) {
					remainingDays = "0";
					int num = 0;
					try {
						num = daysUntil(expirationDate);
					} catch (ParseException pex) {
					}
					if (num > 0) {
						remainingDays = String.valueOf(num);
					}
				}
				// replaceAll takes a regex, hence the escaped ${ and }; every occurrence is
				// replaced.
				template = template.replaceAll("\\$\\{" + DfsVisitor.DAYS_VARIABLE + "\\}", remainingDays);
			}
			if (template.indexOf("${" + DfsVisitor.EXPIRY_VARIABLE + "}") >= 0) {
				template = template.replaceAll("\\$\\{" + DfsVisitor.EXPIRY_VARIABLE + "\\}",
						Strings.isEmpty(expirationDate) ? DfsVisitor.UNLIMITED_EXPIRY_TEXT : expirationDate);
			}
		}
		return template;
	}
	/**
	 * Checks in order that the key is present and parses to exactly 1 in the default locale, that
	 * the signature is valid, that the platform is one of two accepted names, and that the
	 * signature element matches the expected value. The first failure sets cause and returns
	 * false. A non-numeric key reports an invalid signature, not an invalid key.
	 */
	private static boolean validateKey(final LicenseConfig config, final Holder<String> cause) {
		try {
			if (Strings.isEmpty(config.getLicenseKey()) || NumberUtils.parseDouble(config.getLicenseKey(),
					Locales.getDefault()) != 1) {
				cause.value = DfsVisitor.INVALID_KEY_MESSAGE;
				return false;
			}
		} catch (NumberFormatException nex) {
			cause.value = DfsVisitor.INVALID_SIGNATURE_MESSAGE;
			return false;
		}
		if (!config.verifySignature()) {
			cause.value = DfsVisitor.INVALID_SIGNATURE_MESSAGE;
			return false;
		}
		if (!Strings.equals(config.getPlatform(), DfsVisitor.PLATFORM_NAME)
				&& !Strings.equals(config.getPlatform(), DfsVisitor.ALTERNATE_PLATFORM_NAME)) {
			cause.value = DfsVisitor.WRONG_PRODUCT_MESSAGE;
			return false;
		}
		if (!Strings.equals(config.getSignature(), DfsVisitor.EXPECTED_SIGNATURE)) {
			cause.value = DfsVisitor.WRONG_PRODUCT_MESSAGE;
			return false;
		}
		cause.value = DfsVisitor.VALID_MESSAGE;
		return true;
	}
	/**
	 * Returns true only when the license has expired, so initialize negates it. A missing expiry
	 * element sets the valid message. A date that cannot be parsed sets the corrupt message but
	 * still returns false, so the chain goes on and checkVersion sets cause again. One remaining
	 * day uses the singular word; five uses the plural.
	 */
	private static boolean checkRemainingDays(final LicenseConfig config, final Holder<String> cause) {
		String riskyNumber = DfsVisitor.DAYS_WORD;
		final String expirationDate = config.getExpiryDate();
		if (null != expirationDate) {
			try {
				final int remainingDays = daysUntil(expirationDate);
				if (remainingDays <= 0) {
					cause.value = DfsVisitor.EXPIRED_MESSAGE;
					return true;
				}
				if (remainingDays == 1) {
					riskyNumber = DfsVisitor.DAY_WORD;
				}
				cause.value = Strings.format(DfsVisitor.REMAINING_DAYS_FORMAT,
						remainingDays, riskyNumber);
				return false;
			} catch (ParseException pex) {
				cause.value = DfsVisitor.CORRUPT_LICENSE_MESSAGE;
				return false;
			}
		}
		cause.value = DfsVisitor.VALID_MESSAGE;
		return false;
	}
	/**
	 * Whole days to the expiry date. A positive remainder rounds up and a negative one rounds
	 * toward zero: 1.5 days ahead gives 2, exactly 2 days gives 2, 0.5 days past gives 0 and 1.5
	 * days past gives -1. So anything up to a day past counts as 0, which checkRemainingDays
	 * treats as expired.
	 */
	private static int daysUntil(final String expirationDate) throws ParseException {
		final long expirationDateMillis = dateFormat.parse(expirationDate).getTime();
		final long currentTimeMillis = System.currentTimeMillis();
		final long millisUntil = expirationDateMillis - currentTimeMillis;
		if (millisUntil > 0) {
			return (int) (millisUntil / MILLIS_PER_DAY + (millisUntil % MILLIS_PER_DAY == 0 ? 0 : 1));
		}
		return (int) (millisUntil / MILLIS_PER_DAY);
	}
	/**
	 * Reads the owner element as the version string and the version-name element as a date. When
	 * EXPECTED_VERSION is non-empty, only an exact match passes. Otherwise the first two
	 * dot-separated parts must be integers, and versions below 3.6 pass only when that date is
	 * after CUTOFF_DATE.
	 */
	private static boolean checkVersion(final LicenseConfig config, final Holder<String> cause) {
		final String owner = config.getOwner();
		final String expiryDate = config.getVersionName();
		if (Strings.isEmpty(owner)) {
			cause.value = DfsVisitor.CORRUPT_LICENSE_MESSAGE;
			return false;
		}
		if (!Strings.isEmpty(DfsVisitor.EXPECTED_VERSION)) {
			if (!Strings.equals(DfsVisitor.EXPECTED_VERSION, owner)) {
				cause.value = DfsVisitor.VERSION_MISMATCH_MESSAGE;
				return false;
			}
			cause.value = DfsVisitor.VALID_MESSAGE;
			return true;
		}
		final String[] codeParts = Strings.split(owner, '.');
		if (codeParts.length < 2) {
			cause.value = DfsVisitor.CORRUPT_LICENSE_MESSAGE;
			return false;
		} else {
			try {
				final int majorVersion = Integer.parseInt(codeParts[0]);
				final int minorVersion = Integer.parseInt(codeParts[1]);
				// The version is rebuilt from the parsed integers, so "3.10" becomes 3.1 and
				// counts as below 3.6, while "3.06" becomes 3.6 and passes without a date check.
				final double version = NumberUtils.parseDouble(majorVersion + "." + minorVersion,
						Locales.getDefault());
				if (version < 3.6d) {
					if (Strings.isEmpty(expiryDate)) {
						cause.value = DfsVisitor.VERSION_MISMATCH_MESSAGE;
						return false;
					}
					if (dateFormat.parse(expiryDate).after(
							dateFormat.parse(DfsVisitor.CUTOFF_DATE))) {
						cause.value = DfsVisitor.VALID_MESSAGE;
						return true;
					}
					cause.value = DfsVisitor.OUTDATED_VERSION_MESSAGE;
					return false;
				}
			} catch (RuntimeException rex) {
				cause.value = DfsVisitor.CORRUPT_LICENSE_MESSAGE;
				return false;
			} catch (ParseException pex) {
				cause.value = DfsVisitor.CORRUPT_LICENSE_MESSAGE;
				return false;
			}
		}
		cause.value = DfsVisitor.VALID_MESSAGE;
		return true;
	}
	/**
	 * Clears cause first, so a status that stays valid carries an empty message. The runtime flag
	 * must parse as true, ignoring case, to give RUNTIME; anything else, including a missing
	 * element, gives DEVELOPER.
	 */
	@Nonnull private static LicenseStatus resolveStatus(final LicenseConfig config, final Holder<String> cause) {
		cause.value = "";
		LicenseStatus status;
		final String runtimeFlag = config.getRuntimeFlag();
		if (runtimeFlag != null && Boolean.parseBoolean(runtimeFlag)) {
			status = LicenseStatus.RUNTIME;
		} else {
			status = LicenseStatus.DEVELOPER;
		}
		return applyMode(config.getEnvironment(), status, cause);
	}
	/**
	 * When mode equals the blocked value, any status becomes INVALID with the blocked-environment
	 * message; otherwise status and cause pass through unchanged.
	 */
	@Nonnull private static LicenseStatus applyMode(final String mode, @Nonnull LicenseStatus status,
			final Holder<String> cause) {
		if (Strings.equals(mode, DfsVisitor.BLOCKED_ENVIRONMENT)) {
			status = LicenseStatus.INVALID;
			cause.value = DfsVisitor.BLOCKED_ENVIRONMENT_MESSAGE;
		}
		return status;
	}
	/**
	 * Copies only element children into a new list, skipping text and comments. A null node, such
	 * as a document that failed to load, gives an empty list.
	 */
	private static Iterable<Element> childElements(final Node node) {
		final ArrayList<Element> children = new ArrayList<Element>();
		if (node != null) {
			Node child = node.getFirstChild();
			while (child != null) {
				if (child.getNodeType() == Node.ELEMENT_NODE) {
					children.add((Element) child);
				}
				child = child.getNextSibling();
			}
		}
		return children;
	}
	/**
	 * Name/value tree read from the license element. Lookups search only the root's direct
	 * children and return the first match, so a duplicated name resolves to its earliest
	 * occurrence.
	 */
	static final class LicenseConfig {

		abstract static class ConfigNode {
			private String name;
			final String getName() {
				return name;
			}
			private final void setName(String name) {
				this.name = name;
			}
			protected ConfigNode(String name) {
				super();
				setName(name);
			}
		}

		static class ConfigGroup extends ConfigNode {

			/**
			 * Kept in document order, which is the order appendNode feeds into the digest.
			 */
			ArrayList<ConfigNode> children = new ArrayList<>();
			ConfigGroup(String name) {
				super(name);
			}

		}

		static class ConfigValue extends ConfigNode {

			private String value;
			final String getValue() {
				return value;
			}
			private final void setValue(String value) {
				this.value = value;
			}

			ConfigValue(String name, String value) {
				super(name);
				setValue(value);
			}

		}

		private final ConfigGroup root;
		private LicenseConfig(ConfigGroup root) {
			super();
			this.root = root;
		}
		private ConfigNode findNode(String name) {
			for (ConfigNode node : root.children) {
				if (Strings.equals(node.getName(), name)) {
					return node;
				}
			}
			return null;
		}
		final String getValue(String name) {
			ConfigNode node = findNode(name);
			if (node != null) {
				return nodeValue(node);
			}
			return null;
		}
		private String nodeValue(ConfigNode node) {
			if (node instanceof ConfigValue) {
				return ((ConfigValue)node).getValue();
			}
			return null;
		}
		/**
		 * Collects the values of children named elementName inside the first node named
		 * containerName. Returns an empty array when that node is missing or is a value rather
		 * than a group, and skips children with no value.
		 */
		final String[] getValues(String containerName, String elementName) {
			ConfigNode node = findNode(containerName);
			if (node != null && node instanceof ConfigGroup) {
				ConfigGroup group = (ConfigGroup) node;
				ArrayList<String> features = new ArrayList<>();
				for (ConfigNode featureNode : group.children) {
					if (Strings.equals(featureNode.getName(), elementName)) {
						String value = nodeValue(featureNode);
						if (value != null) {
							features.add(value);
						}
					}
				}
				return features.toArray(new String[features.size()]);
			}
			return new String[0];
		}
		final String getOwner() {
			return getValue(DfsVisitor.OWNER_ELEMENT);
		}
		final String getLicenseKey() {
			return getValue(DfsVisitor.KEY_ELEMENT);
		}
		final String getEnvironment() {
			return getValue(DfsVisitor.ENVIRONMENT_ELEMENT);
		}
		final String getPlatform() {
			return getValue(DfsVisitor.PLATFORM_ELEMENT);
		}
		final String getSignature() {
			return getValue(DfsVisitor.SIGNATURE_ELEMENT);
		}
		final String getExpiryDate() {
			return getValue(DfsVisitor.EXPIRY_DATE_ELEMENT);
		}
		final String[] getFeatures() {
			return getValues(DfsVisitor.FEATURES_ELEMENT,
					DfsVisitor.FEATURE_ELEMENT);
		}
		final String getRuntimeFlag() {
			return getValue(DfsVisitor.RUNTIME_FLAG_ELEMENT);
		}
		final String getTemplate2() {
			return getValue(DfsVisitor.SECOND_TEMPLATE_ELEMENT);
		}
		final String getContact() {
			return getValue(DfsVisitor.CONTACT_ELEMENT);
		}
		final String getDomain() {
			return getValue(DfsVisitor.DOMAIN_ELEMENT);
		}
		final String getVersionName() {
			return getValue(DfsVisitor.VERSION_NAME_ELEMENT);
		}
		final String getEdition() {
			return getValue(DfsVisitor.EDITION_ELEMENT);
		}
		final String getTemplate() {
			return getValue(DfsVisitor.TEMPLATE_ELEMENT);
		}
		final String getSupportEmail() {
			return getValue(DfsVisitor.SUPPORT_EMAIL_ELEMENT);
		}
		/**
		 * Lower-cased, so hex letters A-F and a-f give the same digits in verifySignature.
		 */
		final String getHost() {
			String ret = getValue(DfsVisitor.HOST_ELEMENT);
			if (ret != null) return ret.toLowerCase();
			return ret;
		}
		/**
		 * Reads the host as a base-16 number, one digit per character, so "1f" gives 1*16+15 = 31.
		 * It raises that number to the fixed exponent modulo the fixed modulus and passes only
		 * when the result equals the SHA-1 digest of buildDigestSource, read as an unsigned
		 * big-endian integer. A missing host, or a missing SHA-1 or UTF-8, returns false.
		 */
		final boolean verifySignature() {
			final String typedDomainName = getHost();
			if (typedDomainName != null) {
				final String signatureData = buildDigestSource();
				BigInteger sigVal = BigInteger.ZERO;
				final BigInteger base = new BigInteger("16");
				for (final char chr : typedDomainName.toCharArray()) {
					sigVal = sigVal.multiply(base).add(
							java.math.BigInteger.valueOf(NumberUtils
									.parse(Character.toString(chr),
											NumberBase.HEX_NUMBER)));
				}
				final BigInteger modulus = new BigInteger(
						"103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309");
				final BigInteger exponent = new BigInteger("65537");
				final BigInteger pwd = sigVal.modPow(exponent, modulus);
				try {
					final MessageDigest digest = MessageDigest
							.getInstance("SHA-1");
					digest.update(signatureData.getBytes(ENCODING));
					final byte[] digestBytes = digest.digest();
					final BigInteger divisor = new BigInteger("256");
					BigInteger digestValue = BigInteger.ZERO;
					// Masking with 0xff keeps each byte unsigned, so a byte of -1 adds 255, not
					// -1.
					for (final byte digestByte : digestBytes) {
						digestValue = digestValue.multiply(divisor).add(java.math.BigInteger.valueOf(digestByte & 0xff));
					}
					if (digestValue.equals(pwd)) {
						return true;
					}
				} catch (NoSuchAlgorithmException nsex) {
					return false;
				} catch (UnsupportedEncodingException uex) {
					return false;
				}
			}
			return false;
		}
		/**
		 * The hashed text is a fixed prefix followed by every element written as
		 * <name>value</name> in document order, without the host element. Any reordering, added
		 * element or changed value changes the digest.
		 */
		private String buildDigestSource() {
			final StringBuilder signatureData = new StringBuilder(1024);
			signatureData.append("agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###");
			appendNode(root, signatureData);
			return signatureData.toString();
		}
		private void appendNode(ConfigNode node, StringBuilder signatureData) {
			// The host holds the value being checked, so it is left out of the data it is checked
			// against. The return comes before the opening tag, so no tags are written for it
			// either.
			if (Strings.equals(node.getName(), DfsVisitor.HOST_ELEMENT)) {
				return;
			}
			signatureData.append('<').append(node.getName()).append('>');
			if (node instanceof ConfigValue) {
				signatureData.append(((ConfigValue)node).getValue());
			} else {
				for (ConfigNode child : ((ConfigGroup)node).children) {
					appendNode(child, signatureData);
				}
			}
			signatureData.append("</").append(node.getName()).append('>');
		}

		/**
		 * Uses the first top-level element named as the license element and flattens its element
		 * children into root values, each taking its whole text content. Returns null when the
		 * document is missing or has no such element.
		 */
		final static LicenseConfig load() {
			final Document doc = readDocument();
			for (final Element child : childElements(doc)) {
				if (Strings.equals(child.getLocalName(),
						DfsVisitor.LICENSE_ELEMENT)) {
					ConfigGroup root = new ConfigGroup(DfsVisitor.LICENSE_ELEMENT);
					for (final Element dsnElement : childElements(child)) {
						String name = dsnElement.getLocalName();
						String value = dsnElement.getTextContent();
						root.children.add(new ConfigValue(name, value));
					}
					return new LicenseConfig(root);
				}
			}
			return null;
		}
		/**
		 * Looks for sources in this order: the inline XML from ConfigSource, then through the
		 * class loader the configured resource path, the default path and the fallback path. The
		 * first stream found is parsed, and any parse failure gives null.
		 */
		private static Document readDocument() {
			InputStream in = null;
			String xml = ConfigSource.DEFAULT.getXml();
			if (!Strings.isEmpty(xml)) {
				try {
					in = new ByteArrayInputStream(xml.getBytes(ENCODING));
				} catch (UnsupportedEncodingException ex) {
				}
			}
			final ClassLoader loader = ConfigSource.DEFAULT.getClassLoader();
			if (in == null && loader != null) {
				String path = ConfigSource.DEFAULT.getResourcePath();
				if (path != null) in = loader.getResourceAsStream(path);
				if (in == null) in = loader.getResourceAsStream(DfsVisitor.DEFAULT_RESOURCE_PATH);
				if (in == null) in = loader.getResourceAsStream(DfsVisitor.FALLBACK_RESOURCE_PATH);
			}
			if (null == in) {
				return null;
			}
			try {
				return XmlLoader.load(in);
			} catch (Exception ex) {
				return null;
			}
		}
	}
	/**
	 * Each path assigns current once and calls toString to print the message when the result is
	 * invalid. On success the result holds the valid message and the expanded template. On failure
	 * both text fields hold the cause from the first failing check, since && stops there, or the
	 * blocked-environment message set by applyMode.
	 */
	private static void initialize() {
		LicenseConfig config = LicenseConfig.load();
		if (config != null) {
			try {
				final Holder<String> cause = new Holder<String>();
				if (validateKey(config, cause) && !checkRemainingDays(config, cause)
						&& checkVersion(config, cause)) {
					final LicenseStatus status = resolveStatus(config, cause);
					if (status != LicenseStatus.INVALID) {
						current = new LicenseResult(status,
								DfsVisitor.VALID_MESSAGE,
								expandPlaceholders(config), config.getHost(), config.getExpiryDate());
						current.toString();
						return;
					}
					current = new LicenseResult(LicenseStatus.INVALID, cause.value, cause.value, config.getHost(), config.getExpiryDate());
					current.toString();
					return;
				}
				current = new LicenseResult(LicenseStatus.INVALID, cause.value, cause.value, config.getHost(), config.getExpiryDate());
				current.toString();
			} catch (RuntimeException rex) {
				current = new LicenseResult(LicenseStatus.INVALID,
						DfsVisitor.CORRUPT_LICENSE_MESSAGE, DfsVisitor.CORRUPT_LICENSE_MESSAGE, config.getHost(), config.getExpiryDate());
				current.toString();
			}
		} else {
			final String text = DfsVisitor.NO_LICENSE_MESSAGE;
			current = new LicenseResult(LicenseStatus.INVALID, text, text, null, null);
			current.toString();
		}
	}

	/**
	 * Not null once the class is initialized, because initialize assigns current on every path
	 * that returns normally.
	 */
	@Deprecated @Marker static final LicenseResult getCurrent() {
		return current;
	}
}
