/*
 * Builds the process-wide license state once, when the class initializes, and exposes it through
 * getInstance. It reads an XML key, either from configured text or from a class loader resource,
 * and flattens it into a LicenseConfig of named string values. initialize runs the checks in a
 * fixed order: key fields and signature, expiry, version compatibility, then level and host. The
 * first failure produces an INVALID LicenseInfo carrying its status message. A passing key yields
 * DEVELOPER or RUNTIME plus a message filled in from the key's template.
 */
package app.graph2;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.util.ConfigSource;
import app.util.Holder;
import app.util.Locales;
import app.util.Marker;
import app.util.NumberBase;
import app.util.NumberUtils;
import app.util.Strings;
import app.util.XmlLoader;

/**
 * Reads, validates and assesses a product license.
 * 
 * The license is read from the configured text or from a class loader resource.
 */
@Deprecated
@Marker
final class LicenseValidator {
	
	/**
	 * Declared before the static block, so it already exists when initialize runs. It parses
	 * MM/dd/yyyy text as midnight in the default time zone.
	 */
	private static final java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat("MM/dd/yyyy");

	static {
		// Runs once per class load, and its result is read only through getInstance.
		initialize ();
	}

    @Deprecated
    @Marker
	final static LicenseInfo getInstance () {
		// Each return path of initialize assigns instance, so this is set once class
		// initialization finishes normally.
		return instance;
	}
	
	/**
	 * Declared after the static block but with no initializer, so the value assigned by initialize
	 * is not overwritten afterwards.
	 */
	private static LicenseInfo instance;
	
    @Deprecated
    @Marker
	enum LicenseLevel {
		/**
		 * Codes are arbitrary ints rather than ordinals; fromCode maps them back to constants.
		 */
		INVALID (2),
		DEVELOPER (-41),
		RUNTIME (41);
		
		private LicenseLevel (int code) {
			this.code = code;
		}
		
		int getCode () {
			return code;
		}
		
		/**
		 * Uses a linear search over all constants; a code that matches none, such as 0, throws
		 * IllegalArgumentException.
		 */
		final static LicenseLevel fromCode (int code) {
			
			for (LicenseLevel level : LicenseLevel.values ()) {
				if (code == level.code)
					return level;
			}
			
			throw new IllegalArgumentException ("Enum has no value " + code);
		}
		
		private final int code;
	}

	@Deprecated
    @Marker
	static final class LicenseInfo {
		
		LicenseInfo (@Nonnull LicenseLevel level, String status, String message, String signature, String expiry) {
			
			// только первый созданный экземпляр сохраняет переданный уровень
			this.level = (lastLevel != LicenseLevel.RUNTIME) ? level : LicenseLevel.INVALID;
			this.status = status;
			this.message = message;
			
			lastLevel = LicenseLevel.RUNTIME;
			this.signature = signature;
			this.expiry = expiry;
		}

        @Deprecated
        @Nonnull
        @Marker
		final LicenseLevel getLevel () {
			return level;
		}

        @Deprecated
        @Marker
		final String getStatus () {
			return status;
		}
		
        @Deprecated
        @Marker
		final String getMessage () {
			return message;
		}
		
		final String getSignature () {
			return signature;
		}
		
		final String getExpiry () {
			return expiry;
		}

		@Override
		public String toString () {
			
			// Prints the status to standard error on a new thread, only for INVALID instances with
			// a non-empty status; the returned string is always empty.
			if ((level == LicenseLevel.INVALID) && !Strings.isEmpty (status))
				(new Thread (() -> System.err.println (status))).start ();
			
			return "";
		}
		
		private final String status;
		private final LicenseLevel level;
		private final String message;
		private static LicenseLevel lastLevel = LicenseLevel.INVALID;
		private final String signature;
		private final String expiry;
	}
	
	final static class LicenseConfig {
		
		private LicenseConfig (ConfigGroup root) {
			this.root = root;
		}
		
		/**
		 * Searches only the root's direct children and returns the first match, or null when no
		 * child has that name.
		 */
		private ConfigNode findChild (String name) {
						
			for (ConfigNode node : root.children) {
				if (Strings.same (node.getName (), name)) {
					return node;
				}
			}
			
			return null;
		}
		
		final String getValue (String node) {
			
			ConfigNode childNode = findChild (node);
			
			return (childNode != null) ? getNodeValue (childNode) : null;
		}
		
		private String getNodeValue (ConfigNode node) {
			
			return (node instanceof ConfigValue) ? ((ConfigValue)node).getValue (): null;
		}
		
		/**
		 * Returns an empty array when the group is absent or is a plain value rather than a
		 * ConfigGroup; inside a group, only matching children with a non-null value are collected.
		 */
		final String[] getValues (String group, String item) {

			ConfigNode node = findChild (group);
			
			if ((node == null) || !(node instanceof ConfigGroup))
				return new String[] {};
			
			ConfigGroup gnode = (ConfigGroup)node;
			ArrayList<String> list = new ArrayList<String> ();
			
			for (ConfigNode child : gnode.children) {
				if (Strings.same (child.getName (), item)) {
					String value = getNodeValue (child);
					if (value != null) {
						list.add (value);
					}
				}
			}
			
			return list.toArray (new String [list.size ()]);
		}
		
		final String getVersion () {
			return getValue (Messages.KEY_VERSION);
		}
		
		final String getRevision () {
			return getValue (Messages.KEY_REVISION);
		}
		
		final String getHost () {
			return getValue (Messages.KEY_HOST);
		}
		
		final String getEdition () {
			return getValue (Messages.KEY_EDITION);
		}
		
		final String getLicensee () {
			return getValue (Messages.KEY_LICENSEE);
		}
		
		final String getExpiry () {
			return getValue (Messages.KEY_EXPIRY);
		}
		
		final String [] getTags () {
			return getValues (Messages.KEY_TAGS, Messages.KEY_TAG_VALUE);
		}
		
		final String getDebugFlag () {
			return getValue (Messages.KEY_DEBUG);
		}
		
		final String getChannel () {
			return getValue (Messages.KEY_CHANNEL);
		}
		
		final String getSignatureKey () {
			return getValue (Messages.KEY_SIGNATURE);
		}
		
		final String getLabel () {
			return getValue (Messages.KEY_LABEL);
		}
		
		final String getBuildDate () {
			return getValue (Messages.KEY_BUILD_DATE);
		}
		
		final String getPrefix () {
			return getValue (Messages.KEY_PREFIX);
		}
		
		final String getTemplate () {
			return getValue (Messages.KEY_TEMPLATE);
		}
		
		final String getOwner () {
			return getValue (Messages.KEY_OWNER);
		}
		
		final String getHash () {
			
			String hash = getValue (Messages.KEY_HASH);
			
			// Lowercased before verifySignature reads it digit by digit; a missing hash stays
			// null.
			return (hash != null) ? hash.toLowerCase (): hash;
		}
		
		// хеш из ключа, возведенный в степень 65537 по модулю, должен совпасть с SHA-1 от содержимого ключа
		final boolean verifySignature () {
			
			String hash = getHash ();
			
			// A key without a hash fails immediately, without building the payload.
			if (hash == null)
				return false;
			
			String next = buildPayload ();
			
			BigInteger summ = BigInteger.ZERO;
			BigInteger heke = new BigInteger ("16");
			
			// Folds the hex string into one integer, most significant digit first; for example
			// "1f" gives 1*16 + 15 = 31.
			for (char c : hash.toCharArray ()) {
				summ = summ.multiply (heke).add (BigInteger.valueOf (NumberUtils.parseInt (Character.toString (c), NumberBase.HEX_NUMBER)));
			}
			
			BigInteger mokolo = new BigInteger ("103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309");
			BigInteger ekeki = new BigInteger ("65537");
			
			// Raises the key's hash to the public exponent modulo the fixed modulus; the result
			// must equal the payload digest below.
			BigInteger test = summ.modPow (ekeki, mokolo);
			MessageDigest sigEngine;
			
			try {
				sigEngine = MessageDigest.getInstance ("SHA-1");
				// The payload is hashed as UTF-8 bytes. Either caught exception falls through to
				// return false.
				sigEngine.update (next.getBytes (encoding));
				
				byte [] buffer = sigEngine.digest ();
				
				BigInteger byteBase = new BigInteger ("256");
				BigInteger digestSum = BigInteger.ZERO;
				
				for (byte b : buffer) {
					
					// Masking makes the signed byte unsigned, so byte -1 contributes 255; without
					// the mask, any digest byte of 0x80 or above would corrupt the sum.
					BigInteger bb = BigInteger.valueOf (b & 0xff);
					
					digestSum = digestSum.multiply (byteBase).add (bb);
				}
				
				// The digest is read as an unsigned big-endian integer and must match the
				// exponentiation result exactly.
				return (digestSum.equals (test));
			}
			
			catch (NoSuchAlgorithmException e) {
			}
			
			catch (UnsupportedEncodingException e) {
			}
			
			return false;
		}
		
		private String buildPayload () {
			
			StringBuilder builder = new StringBuilder (1024);
						
			// A fixed prefix is part of every signed payload, so changing it changes every digest
			// and no existing key would verify.
			builder.append ("agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###");
			
			appendNode (this.root, builder);
			
			return builder.toString ();
		}
		
		private void appendNode (ConfigNode node, StringBuilder builder) {
			
			// Skips the hash node itself at any depth, so the signature never covers its own
			// value.
			if (Strings.same (node.getName (), Messages.KEY_HASH))
				return ;
			
			// For a group R holding a value V with text 1.0, this emits <R><V>1.0</V></R>; a null
			// value is appended as the text null.
			builder.append ('<').append(node.getName ()).append ('>');
			
			if (node instanceof ConfigValue)
				builder.append (((ConfigValue)node).getValue ());
			else {
				for (ConfigNode child : ((ConfigGroup)node).children)
					appendNode (child, builder);
			}
			
			builder.append ("</").append (node.getName ()).append ('>');
		}

		static final LicenseConfig load () {
			
			// A null document gives an empty child list, so the method returns null, which
			// initialize reports as NO_CONFIG.
			Iterable<Element> iter = LicenseValidator.childElements (loadDocument ());
			
			for (Element el : iter) {
				
				// Only the first top-level element with the root tag is used; any other top-level
				// elements are ignored.
				if (Strings.same (el.getLocalName (), Messages.ROOT_TAG)) {
					
					ConfigGroup group = new ConfigGroup (Messages.ROOT_TAG);
					
					for (Element node : LicenseValidator.childElements (el)) {
						// Every child becomes a flat ConfigValue of its text content, in document
						// order, and that order fixes the signed payload.
						group.children.add (new ConfigValue (node.getLocalName (), node.getTextContent ()));
					}
					
					return new LicenseConfig (group);
				}
			}
			
			return null;
		}
		
		private static Document loadDocument () {
			
			String fileName = null;
			ClassLoader classLoader = null;			
			InputStream fileStream = null;
			
			// Configured text takes precedence; resources are consulted only when no text stream
			// was created.
			String text = ConfigSource.getContent ();
			
			if (!Strings.isEmpty (text)) {
				try {
					fileStream = new ByteArrayInputStream (text.getBytes (encoding));
				}
				
				catch (UnsupportedEncodingException e) {
				}
			}
			
			classLoader = ConfigSource.getClassLoader ();
			
			if ((fileStream == null) && (classLoader != null)) {				
				
				fileName = ConfigSource.getResourceName ();				
				if (fileName != null) {
					// Resources are tried in order: the configured name, then the default, then
					// the fallback; the first one that exists wins.
					fileStream = classLoader.getResourceAsStream (fileName);
				}
				
				if (fileStream == null) {
					fileStream = classLoader.getResourceAsStream (Messages.DEFAULT_RESOURCE);
				}
				
				if (fileStream == null) {
					fileStream = classLoader.getResourceAsStream (Messages.FALLBACK_RESOURCE);
				}
			}
				
			if (fileStream == null)
				return null;

			try {
				// Any parse failure is treated the same as finding no source at all.
				return XmlLoader.parse (fileStream);
			}
			
			catch (Exception e) {
			}
			
			return null;
		}

		abstract static class ConfigNode {
			
			protected ConfigNode (String name) {
				this.setName (name);
			}
			
			final String getName () {
				return name;
			}
			
			private final void setName (String name) {
				this.name = name;
			}
			
			private String name;
		}
		
		static class ConfigValue extends ConfigNode {
			
			ConfigValue (String name, String value) {
				
				super (name);
				
				this.setValue (value);
			}
			
			final String getValue () {
				return value;
			}
			
			private final void setValue (String value) {
				this.value = value;
			}
			
			private String value;
		}
		
		static class ConfigGroup extends ConfigNode {
			
			ConfigGroup (String name) {
				super (name);
			}
			
			/**
			 * Mutable list filled by load in document order; appendNode walks it in that same
			 * order.
			 */
			ArrayList<ConfigNode> children = new ArrayList<ConfigNode> ();
		}
		
		private final ConfigGroup root;
	}
	
	private static boolean checkLicenseKey (LicenseConfig config, Holder<String> status) {

		// если ревизия ключа не равна 1.0, то ключ считается недействительным
		
		String version = config.getRevision ();
		
		try {
			// The revision must parse to exactly 1.0. A value that cannot be parsed lands in the
			// catch and reports MSG_KEY_INVALID rather than MSG_VERSION_FORMAT.
			if (Strings.isEmpty (version) || (NumberUtils.parseDouble (version, Locales.getUsLocale ()) != 1.0)) {
				status.value = Messages.MSG_VERSION_FORMAT;
				return false;
			}
		}
		
		catch (NumberFormatException e) {
			status.value = Messages.MSG_KEY_INVALID;
			return false;
		}

		// если подпись ключа не подтверждена, то он недействителен

		if (!config.verifySignature ()) {
			// Signature verification runs only after the revision check passes.
			status.value = Messages.MSG_KEY_INVALID;
			return false;
		}

		// The edition must equal one of the two accepted constants; a missing edition fails this
		// check.
		if (!Strings.same (config.getEdition (), Messages.EDITION_STANDARD) && !Strings.same (config.getEdition (), Messages.EDITION_ENTERPRISE)) {
			status.value = Messages.MSG_EDITION_INVALID;
			return false;
		}

		// если владелец лицензии не соответствует ожидаемому, то ключ недействителен
				
		if (!Strings.same (config.getLicensee (), Messages.ANY_LICENSEE)) {
			// A licensee mismatch reports the same message as an invalid edition.
			status.value = Messages.MSG_EDITION_INVALID;
			return false;
		}

		status.value = Messages.OK;
	
		return true;
	}

	private static boolean checkExpiry (LicenseConfig config, Holder<String> status) {
		
			// Unlike the other checks, true here means the key has expired, and initialize treats
			// true as a failure. A key with no expiry is never expired.
			String daysTail = Messages.DAYS_UNIT;
			String expiry = config.getExpiry ();			
			
			if (null == expiry) {
				status.value = Messages.OK;
				return false;
			}
			
			int days;
			
			try {
				days = daysUntil (expiry);
				
				// Zero or fewer days means the expiry moment has been reached or passed.
				if (days <= 0) {
					status.value = Messages.MSG_EXPIRED;
					return true;
				}
				
				// The singular unit is used only for exactly one remaining day.
				if (days == 1)
					daysTail = Messages.DAY_UNIT;
				
				status.value = Strings.format (Messages.MSG_EXPIRES_IN, new Object[] {days, daysTail});
				return false;
			}
				
			catch (ParseException e) {
				// A date that cannot be parsed records a status but returns false, so
				// initialization continues and later checks overwrite this status.
				status.value = Messages.MSG_PARSE_ERROR;
			}
			
			return false;
	}
	
	private static int daysUntil (String expiry) throws ParseException {

		long until = dateFormat.parse (expiry).getTime ();
		long now = System.currentTimeMillis ();
		
		// Measures from now to local midnight at the start of the expiry date.
		long delta = until - now;
		
		if (delta <= 0)
			return (int)(delta / millisPerDay);
		
		// A positive delta rounds up: 36 hours gives 1 + 1 = 2, while exactly 24 hours gives 1.
		return (int)(delta / millisPerDay) + ((delta % millisPerDay == 0) ? 0: 1);
	}
	
	private static boolean checkCompatibility (LicenseConfig config, Holder<String> status) {
		
		String version = config.getVersion ();
		String buildDate = config.getBuildDate ();

		// версия в ключе обязательна

		if (Strings.isEmpty (version)) {
			status.value = Messages.MSG_PARSE_ERROR;
			return false;
		}

		// если версия среды выполнения не задана, то проверяется только версия из ключа

		if (Strings.isEmpty (Messages.RUNTIME_VERSION)) {

			// для проверки берутся только первая и вторая части версии

			String [] versionParts = Strings.split (version, '.');

			if (versionParts.length < 2) {
				status.value = Messages.MSG_PARSE_ERROR;
				return false;
			}

			try {
				// Only the first two parts are used; for example "3.5.2" gives 3 and 5, then 3.5,
				// which is below 3.6 and so needs a build date.
				int major = Integer.parseInt (versionParts [0]);
				int minor = Integer.parseInt (versionParts [1]);
				double value = NumberUtils.parseDouble (major + "." + minor, Locales.getUsLocale ());
				
				// если версия в ключе будет ниже версии 3.6, то требуется дата сборки

				if (value < 3.6) {
				
					if (Strings.isEmpty (buildDate)) {
						status.value = Messages.MSG_INCOMPATIBLE;
						return false;
					}
					
					Date issueDate = dateFormat.parse (buildDate);
					Date releaseDate = dateFormat.parse (Messages.RELEASE_DATE);

					// after is strict, so a build dated exactly on the release date fails.
					if (issueDate.after (releaseDate)) {
						status.value = Messages.OK;
						return true;
					}
					
					status.value = Messages.MSG_EXPIRED_BUILD;
					return false;
				}
				
				status.value = Messages.OK;
				return true;
			}
			
			catch (RuntimeException e) {
				// This catch covers the NumberFormatException that Integer.parseInt throws on
				// non-numeric parts.
				status.value = Messages.MSG_PARSE_ERROR;
				return false;
			}
			
			catch (ParseException e) {
				status.value = Messages.MSG_PARSE_ERROR;
				return false;
			}
		}
		
		// When a runtime version is set, only an exact string match passes, so "3.6" and "3.6.0"
		// differ.
		if (Strings.same (Messages.RUNTIME_VERSION, version)) {
			status.value = Messages.OK;
			return true;
		}
		
		status.value = Messages.MSG_INCOMPATIBLE;
		
		return false;
	}

	@Nonnull 
	private static LicenseLevel resolveLevel (LicenseConfig config, Holder<String> status) {
		
		// Clears the status left by earlier checks, so only the host rule can set a message here.
		status.value = "";
			
		// по умолчанию выбирается уровень DEVELOPER
		
		LicenseLevel level = LicenseLevel.DEVELOPER;
		
		// значение true этого флага повышает уровень лицензии до уровня RUNTIME
		
		String debugFlag = config.getDebugFlag ();
		
		if (debugFlag != null)
			level = Boolean.parseBoolean (debugFlag) ? LicenseLevel.RUNTIME : LicenseLevel.DEVELOPER;
	
		return applyRestriction (config.getHost (), level, status);
	}

	@Nonnull
	private static LicenseLevel applyRestriction (String host, @Nonnull LicenseLevel level, Holder<String> status) {
		
		// проверить значение на совпадение с запрещенным
		
		if (Strings.same (host, Messages.DEV_HOST)) {
			// A forbidden host overrides whatever level the debug flag chose.
			level = LicenseLevel.INVALID;
			status.value = Messages.MSG_HOST_INVALID;
		}
	
		return level;
	}	
	
	private static Iterable<Element> childElements (Node node) {
		
		ArrayList<Element> children = new ArrayList<Element> ();
		
		// A null node yields an empty list; text, comment and other non-element nodes are skipped.
		if (node != null)	
			for (Node n = node.getFirstChild (); n != null; n = n.getNextSibling ()) {
				if (n.getNodeType () == Node.ELEMENT_NODE) {
					children.add ((Element)n);
				}
			}
		
		return children;
	}
	
	/**
	 * Initializes the licensing subsystem.
	 */
	private static void initialize () {
		
		LicenseConfig key = LicenseConfig.load ();
		
		if (key == null) {
			
			String msg = Messages.NO_CONFIG;
			
			instance = new LicenseInfo (LicenseLevel.INVALID, msg, msg, null, null);
			// Called for its side effect: an INVALID instance prints its status to standard error.
			instance.toString ();
			return;
		}
		
		try {

			Holder<String> status = new Holder<String> ();

			// Checks run in a fixed order and the first failure decides the status; each branch
			// creates exactly one LicenseInfo.
			if (!checkLicenseKey (key, status)) {
				instance = new LicenseInfo (LicenseLevel.INVALID, status.value, status.value, key.getHash (), key.getExpiry ());
				instance.toString ();
				return;
			}
			
			if (checkExpiry (key, status)) {
				instance = new LicenseInfo (LicenseLevel.INVALID, status.value, status.value, key.getHash (), key.getExpiry ());
				instance.toString ();
				return;
			}
			
			if (!checkCompatibility (key, status)) {
				instance = new LicenseInfo (LicenseLevel.INVALID, status.value, status.value, key.getHash (), key.getExpiry ());
				instance.toString ();
				return;
			}
							
			LicenseLevel level = resolveLevel (key, status);
			
			if (level == LicenseLevel.INVALID) {
				instance = new LicenseInfo (LicenseLevel.INVALID, status.value, status.value, key.getHash (), key.getExpiry ());
				instance.toString ();
				return;
			}
			
			// A key without a template leaves the message null.
			String message = resolveTemplate (key);
	
			instance = new LicenseInfo (level, Messages.OK, message, key.getHash (), key.getExpiry ());
			instance.toString ();
			return;
			
		} catch (RuntimeException e) {
			// Any RuntimeException from the checks is reported as a parse error; key is non-null
			// at this point.
			instance = new LicenseInfo (LicenseLevel.INVALID, Messages.MSG_PARSE_ERROR, Messages.MSG_PARSE_ERROR, key.getHash (), key.getExpiry ());
			instance.toString ();
			return;
		}
	}
	
	/**
	 * Milliseconds in one 24-hour day, used by daysUntil for its rounding.
	 */
	private static final long millisPerDay = 86400000L;
	private static final String encoding = "UTF-8";		
	private static String resolveTemplate (LicenseConfig key) {

		String template = key.getTemplate ();
		
		if (template == null)
			return null;
			
		String expiry = key.getExpiry ();
		
		if (template.indexOf ("${" + Messages.DAYS_VAR + "}") >= 0) {
						
			// With no expiry, the days placeholder becomes UNLIMITED_DAYS.
			String daysTail = Messages.UNLIMITED_DAYS;
				
			if (!Strings.isEmpty (expiry)) {
				
				daysTail = "0";
				
				int days = 0;
				
				try {
					days = daysUntil (expiry);
				}
					
				catch (ParseException e) {
				}
				
				// An expired or unparsable date leaves "0" in place of a day count.
				if (days > 0)
					daysTail = String.valueOf (days);
			}
		
			template = template.replaceAll ("\\$\\{" + Messages.DAYS_VAR + "\\}", daysTail);
		}
	
		if (template.indexOf ("${" + Messages.EXPIRY_VAR + "}") >= 0) {
			
			// An empty or missing expiry is shown as NOT_SET; otherwise the raw key text is
			// inserted unchanged.
			if (Strings.isEmpty (expiry))
				expiry = Messages.NOT_SET;
			
			template = template.replaceAll ("\\$\\{" + Messages.EXPIRY_VAR + "\\}", expiry);
		}
		
		return template;
	}
}
