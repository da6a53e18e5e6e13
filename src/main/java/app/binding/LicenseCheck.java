/*
 * Reads a license document once, when the class is initialized, and keeps one result that
 * getResult returns. load finds the config through Config.loadConfig, then runs checkKey,
 * checkExpiry, checkVersion and resolveLevel in that order, and builds an INVALID result at the
 * first step that fails. Each step writes its message into one shared Holder, so the message a
 * result carries is the one from the step that stopped the run. Config keeps the root element's
 * direct children as name/value leaves, and verifySignature checks a signature over those values.
 */
package app.binding;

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
import app.util.Locales;
import app.util.Marker;
import app.util.NumberBase;
import app.util.NumberUtils;
import app.util.Strings;
import app.util.XmlLoader;

@Marker
@Deprecated
final class LicenseCheck {

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
	private static final long MILLIS_PER_DAY = 1000L * 60L * 60L * 24L;

	private static LicenseResult result;
	private static final String ENCODING = "UTF-8";

	static {
		// Static fields are set in textual order, so DATE_FORMAT and MILLIS_PER_DAY are declared
		// above this block; if they came later, load would see them as null or zero.
		load();
	}

	@Marker
	@Deprecated
	final static LicenseResult getResult() {
		return result;
	}

	/**
	 * Fills the days and expiry placeholders in the config's template. A null template stays null.
	 */
	private static final String resolveMessage(final Config c) {
		String m = c.getTemplate();
		if (m != null) {
			final String e = c.getExpiryDate();
			// replace the days placeholder with the days left until expiry
			if (m.indexOf("${" + Messages.DAYS_VARIABLE + "}") >= 0) {
				// With no expiry date the days text is UNLIMITED_DAYS. A date that fails to parse,
				// or one already passed, gives "0".
				String d = Messages.UNLIMITED_DAYS;
				if (!Strings.isEmpty(e)) {
					d = "0";
					int days = 0;
					try {
						days = daysUntil(e);
					} catch (final ParseException ignored) {
					}
					if (days > 0) {
						d = String.valueOf(days);
					}
				}
				m = m.replaceAll("\\$\\{" + Messages.DAYS_VARIABLE + "\\}", d);
			}
			// replace the expiry placeholder with the expiry date
			if (m.indexOf("${" + Messages.EXPIRY_VARIABLE + "}") >= 0) {
				m = m.replaceAll("\\$\\{" + Messages.EXPIRY_VARIABLE + "\\}",
					Strings.isEmpty(e) ? Messages.NO_EXPIRY_DATE : e);
			}
		}
		return m;
	}

	/**
	 * Returns false and leaves the failure message in holder at the first check that fails:
	 * license id, then signature, then platform, then edition.
	 */
	private static boolean checkKey(final Config c,
			final Holder<String> holder) {
		final String t = c.getLicenseId();
		try {
			// The id must parse to exactly 1.0 in the US locale. "1" and "1.0" pass; "2" gives
			// UNSUPPORTED_LICENSE; unparseable text is caught below and gives INVALID_SIGNATURE.
			if (Strings.isEmpty(t)
				|| NumberUtils.parseDouble(t, Locales.getUsLocale()) != 1.0D) {
				holder.value = Messages.UNSUPPORTED_LICENSE;
				return false;
			}
		} catch (final NumberFormatException ignored) {
			holder.value = Messages.INVALID_SIGNATURE;
			return false;
		}

		if (!c.verifySignature()) {
			holder.value = Messages.INVALID_SIGNATURE;
			return false;
		}

		if (!Strings.equal(c.getPlatform(), Messages.EXPECTED_PLATFORM)
			&& !Strings.equal(c.getPlatform(), Messages.ALTERNATIVE_PLATFORM)) {
			holder.value = Messages.WRONG_PRODUCT;
			return false;
		}

		if (!Strings.equal(c.getEdition(), Messages.EXPECTED_EDITION)) {
			holder.value = Messages.WRONG_PRODUCT;
			return false;
		}
		holder.value = Messages.VALID;
		return true;
	}

	/**
	 * Unlike the other checks, true here means expired and stops load. A future date returns false
	 * with an "expires in" message. A date that won't parse also returns false, so load goes on
	 * and checkVersion overwrites that message.
	 */
	private static boolean checkExpiry(final Config c, final Holder<String> h) {
		String y = Messages.DAYS_WORD;
		final String e = c.getExpiryDate();
		if (null != e) {
			try {
				// Zero counts as expired, so a license that expires today is rejected.
				final int d = daysUntil(e);
				if (d <= 0) {
					h.value = Messages.EXPIRED;
					return true;
				}
				if (d == 1) {
					y = Messages.DAY_WORD;
				}
				h.value = Strings.format(Messages.EXPIRES_IN_FORMAT,
					new Object[]{Integer.valueOf(d), y});
				return false;
			} catch (final ParseException ignored) {
				h.value = Messages.LICENSE_ERROR;
				return false;
			}
		}
		h.value = Messages.VALID;
		return false;
	}

	/**
	 * Counts whole days from now until midnight of the expiry date, rounding a future partial day
	 * up and truncating a past one toward zero. For example, 2.5 days ahead gives 2 + 1 = 3; 0.5
	 * day past gives 0; 1.5 days past gives -1.
	 */
	private static final int daysUntil(final String expiry)
			throws ParseException {
		final long d = DATE_FORMAT.parse(expiry).getTime()
			- System.currentTimeMillis();
		if (d > 0) {
			final long l = d / MILLIS_PER_DAY;
			final long extraMillis = (d % MILLIS_PER_DAY) == 0 ? 0 : 1;
			return (int) (l + extraMillis);
		}
		return (int) (d / MILLIS_PER_DAY);
	}

	/**
	 * Checks that the product value is allowed. When REQUIRED_PRODUCT is set, only an exact match
	 * passes. Otherwise the first two dot-separated numbers are compared with 3.6: "4.0" passes
	 * outright, while "2.5" passes only if the version date is strictly after MIN_RELEASE_DATE.
	 */
	private static boolean checkVersion(final Config c,
			final Holder<String> h) {
		final String p = c.getProduct();
		final String v = c.getVersion();
		if (Strings.isEmpty(p)) {
			h.value = Messages.LICENSE_ERROR;
			return false;
		}
		if (!Strings.isEmpty(Messages.REQUIRED_PRODUCT)) {
			if (!Strings.equal(Messages.REQUIRED_PRODUCT, p)) {
				h.value = Messages.PRODUCT_MISMATCH;
				return false;
			}
			h.value = Messages.VALID;
			return true;
		}
		final String[] P = Strings.split(p, '.');
		if (P.length < 2) {
			h.value = Messages.LICENSE_ERROR;
			return false;
		}
		// NumberFormatException from non-numeric parts is caught as RuntimeException, and a bad
		// date as ParseException; both give LICENSE_ERROR.
		try {
			final int a = Integer.parseInt(P[0]);
			final int m = Integer.parseInt(P[1]);
			if (NumberUtils.parseDouble(a + "." + m,
				Locales.getUsLocale()) < 3.6D) {
				if (Strings.isEmpty(v)) {
					h.value = Messages.PRODUCT_MISMATCH;
					return false;
				}
				if (DATE_FORMAT.parse(v)
					.after(DATE_FORMAT.parse(Messages.MIN_RELEASE_DATE))) {
					h.value = Messages.VALID;
					return true;
				}
				h.value = Messages.VERSION_TOO_OLD;
				return false;
			}
			h.value = Messages.VALID;
			return true;
		} catch (final RuntimeException ignored) {
			h.value = Messages.LICENSE_ERROR;
			return false;
		} catch (final ParseException ignored) {
			h.value = Messages.LICENSE_ERROR;
			return false;
		}
	}

	/**
	 * Maps the build value to a level: "true", in any case, gives RUNTIME; any other value, or no
	 * value, gives DEVELOPER. The host blacklist can then override the level.
	 */
	@Nonnull
	private static final Status resolveLevel(final Config c,
			final Holder<String> h) {
		h.value = "";
		Status s = Status.DEVELOPER;
		final String b = c.getBuild();
		if (b != null) {
			if (Boolean.parseBoolean(b)) {
				s = Status.RUNTIME;
			} else {
				s = Status.DEVELOPER;
			}
		}
		return applyBlacklist(c.getHost(), s, h);
	}

	/**
	 * Replaces the level with INVALID and sets HOST_BLOCKED only when the host equals
	 * BLOCKED_HOST; otherwise s1 and h1 are returned untouched.
	 */
	@Nonnull
	private static Status applyBlacklist(final String h, @Nonnull Status s1,
			final Holder<String> h1) {
		if (Strings.equal(h, Messages.BLOCKED_HOST)) {
			s1 = Status.INVALID;
			h1.value = Messages.HOST_BLOCKED;
		}
		return s1;
	}

	/**
	 * Collects only the direct element children, skipping text and comment nodes. A null node
	 * gives an empty list.
	 */
	private static Iterable<Element> childElements(final Node node) {
		final ArrayList<Element> l = new ArrayList<Element>();
		if (node != null) {
			for (Node c = node.getFirstChild(); c != null; c = c
				.getNextSibling()) {
				if (c.getNodeType() == Node.ELEMENT_NODE) {
					l.add((Element) c);
				}
			}
		}
		return l;
	}

	/**
	 * Runs only from the static initializer. Every path sets result, so getResult never sees a
	 * null result once the class is loaded.
	 */
	private static final void load() {
		final Config c = Config.loadConfig();
		if (c == null) {
			final String m = Messages.NO_LICENSE;
			result = new LicenseResult(Status.INVALID, Messages.NO_LICENSE, m, null,
				null);
			// Called only for its side effect, which prints the message of an invalid result.
			result.toString();
			return;
		}
		try {
			final Holder<String> h = new Holder<String>();
			if (!checkKey(c, h)) {
				result = new LicenseResult(Status.INVALID, h.value,
					h.value, c.getSignature(), c.getExpiryDate());
				result.toString();
				return;
			}
			if (checkExpiry(c, h)) {
				result = new LicenseResult(Status.INVALID, h.value,
					h.value, c.getSignature(), c.getExpiryDate());
				result.toString();
				return;
			}
			if (!checkVersion(c, h)) {
				result = new LicenseResult(Status.INVALID, h.value,
					h.value, c.getSignature(), c.getExpiryDate());
				result.toString();
				return;
			}
			Status status = resolveLevel(c, h);
			if (status == Status.INVALID) {
				result = new LicenseResult(Status.INVALID, h.value,
					h.value, c.getSignature(), c.getExpiryDate());
				result.toString();
				return;
			}
			final String m = resolveMessage(c);
			result = new LicenseResult(status, Messages.VALID, m,
				c.getSignature(), c.getExpiryDate());
			result.toString();
			return;
		} catch (final RuntimeException e) {
			result = new LicenseResult(Status.INVALID, Messages.LICENSE_ERROR,
				Messages.LICENSE_ERROR, c.getSignature(), c.getExpiryDate());
			result.toString();
			return;
		}
	}

	@Marker
	@Deprecated
	static final class LicenseResult {

		private final String message;
		private final Status status;
		private final String detail;
		private static Status lastStatus;
		private final String key;
		private final String date;

		static {
			lastStatus = Status.INVALID;
		}

		@Marker
		@Deprecated
		@Nonnull
		final Status getStatus() {
			return status;
		}

		/**
		 * The key and date are stored only for the getters; no method here checks them.
		 */
		LicenseResult(@Nonnull final Status status, final String message,
				final String detail, final String key, final String date) {
			this.status = lastStatus != Status.RUNTIME ? status
				: Status.INVALID;
			this.message = message;
			this.detail = detail;
			lastStatus = Status.RUNTIME;
			this.key = key;
			this.date = date;
		}

		@Marker
		@Deprecated
		final String getCode() {
			return message;
		}

		@Marker
		@Deprecated
		final String getDetail() {
			return detail;
		}

		final String getKey() {
			return key;
		}

		final String getDate() {
			return date;
		}

		/**
		 * For an INVALID result with a non-empty message, prints that message to standard error on
		 * a new thread. Always returns an empty string.
		 */
		@Override
		public String toString() {
			if (Status.INVALID == status && !Strings.isEmpty(message)) {
				new Thread(() -> System.err.println(message)).start();
			}
			return "";
		}

	}

	@Marker
	@Deprecated
	enum Status {

		/**
		 * fromCode maps these codes back to the constants.
		 */
		INVALID(2), DEVELOPER(-41), RUNTIME(41);

		private final int code;

		private Status(final int code) {
			this.code = code;
		}

		int getCode() {
			return code;
		}

		/**
		 * Throws IllegalArgumentException for any code that no constant carries.
		 */
		static final Status fromCode(final int code) {
			for (final Status s : Status.values()) {
				if (code == s.code) {
					return s;
				}
			}
			throw new IllegalArgumentException("Enum has no value " + code);
		}

	}

	static final class Config {

		private final Branch root;

		private Config(final Branch root) {
			this.root = root;
		}

		/**
		 * Searches only the root's direct children; with duplicate names, the first one wins.
		 */
		private Node2 findNode(final String name) {
			for (final Node2 n : root.children) {
				if (Strings.equal(n.getName(), name)) {
					return n;
				}
			}
			return null;
		}

		/**
		 * Gives null when the name is missing or names a branch.
		 */
		final String getValue(final String name) {
			final Node2 n = findNode(name);
			return n != null ? nodeValue(n) : null;
		}

		private String nodeValue(final Node2 n) {
			if (n instanceof Leaf) {
				return ((Leaf) n).getValue();
			}
			return null;
		}

		/**
		 * Gives the values of the matching leaves under a named branch. It returns an empty array
		 * when the parent is missing or is a leaf.
		 */
		final String[] getValues(final String parent, final String name) {
			final Node2 p = findNode(parent);
			if (p != null && p instanceof Branch) {
				final Branch b = (Branch) p;
				final ArrayList<String> v = new ArrayList<String>();
				for (final Node2 n : b.children) {
					if (Strings.equal(n.getName(), name)) {
						final String s = nodeValue(n);
						if (s != null) {
							v.add(s);
						}
					}
				}
				return v.toArray(new String[v.size()]);
			}
			return new String[]{};
		}

		final String getProduct() {
			return getValue(Messages.PRODUCT_KEY);
		}

		final String getLicenseId() {
			return getValue(Messages.LICENSE_ID_KEY);
		}

		final String getHost() {
			return getValue(Messages.HOST_KEY);
		}

		final String getPlatform() {
			return getValue(Messages.PLATFORM_KEY);
		}

		final String getEdition() {
			return getValue(Messages.EDITION_KEY);
		}

		final String getExpiryDate() {
			return getValue(Messages.EXPIRY_DATE_KEY);
		}

		final String[] getFeatures() {
			return getValues(Messages.FEATURES_KEY, Messages.FEATURE_KEY);
		}

		final String getBuild() {
			return getValue(Messages.BUILD_KEY);
		}

		final String getOwner() {
			return getValue(Messages.OWNER_KEY);
		}

		final String getRevision() {
			return getValue(Messages.REVISION_KEY);
		}

		final String getSource() {
			return getValue(Messages.SOURCE_KEY);
		}

		final String getVersion() {
			return getValue(Messages.VERSION_KEY);
		}

		final String getType() {
			return getValue(Messages.TYPE_KEY);
		}

		final String getTemplate() {
			return getValue(Messages.TEMPLATE_KEY);
		}

		final String getLabel() {
			return getValue(Messages.LABEL_KEY);
		}

		/**
		 * Lowercased so that the hex digits are read the same in either case.
		 */
		final String getSignature() {
			String sig = getValue(Messages.SIGNATURE_KEY);
			if (sig != null) {
				sig = sig.toLowerCase();
			}
			return sig;
		}

		final boolean verifySignature() {
			final String signature = getSignature();
			if (signature != null) {
				final String payload = buildSignedPayload();
				BigInteger s;
				final BigInteger sixteen = new BigInteger("16");
				s = BigInteger.ZERO;
				// Reads the hex string as one number, one digit at a time: "1f" gives 1*16 + 15 =
				// 31.
				for (final char c : signature.toCharArray()) {
					s = s.multiply(sixteen).add(BigInteger.valueOf(
						NumberUtils.parseInt(Character.toString(c),
							NumberBase.HEX_NUMBER)));
				}
				BigInteger i = new BigInteger(
					"103941711693688048219079276766407487056767221733927537678925251602111997481186675015837581463260605070402816563896590401012186441472814368116015746826949549699148584086308729728059035562290693380374540685362715907971592689848945789970123655288526575306871867571764637153394465484011101238679628507083543649309");
				BigInteger exp = new BigInteger("65537");
				// Raises the signature to the exponent 65537 modulo the fixed modulus; the result
				// must equal the digest.
				BigInteger integer = s.modPow(exp, i);
				try {
					MessageDigest hash = MessageDigest.getInstance("SHA-1");
					hash.update(payload.getBytes("UTF-8"));
					byte[] digestBytes = hash.digest();
					BigInteger _256 = new BigInteger("256");
					s = BigInteger.ZERO;
					// Masking with 0b11111111 reads each byte as unsigned, so -1 counts as 255 in
					// this base-256 number.
					for (final byte b : digestBytes) {
						s = s.multiply(_256)
							.add(BigInteger.valueOf(b & 0b11111111));
					}
					// A missing signature, or a missing hash algorithm or encoding, returns false
					// instead of throwing.
					return s.equals(integer);
				} catch (NoSuchAlgorithmException e) {
					return false;
				} catch (UnsupportedEncodingException e) {
					return false;
				}
			} else {
				return false;
			}
		}

		/**
		 * The fixed prefix and the serialized tree together form the signed text, so changing
		 * either prefix or format breaks every existing signature.
		 */
		private String buildSignedPayload() {
			final StringBuilder s = new StringBuilder(1024);
			s.append("agdjAEIbnnaeabmfaudfm_~+*+~_%57)%4123(30*###");
			appendNode(root, s);
			return s.toString();
		}

		/**
		 * Writes each node as <name>value</name>, with branches recursing over their children and
		 * values appended without escaping. The signature element is left out wherever it sits in
		 * the tree.
		 */
		private void appendNode(final Node2 node, final StringBuilder s) {
			if (Strings.equal(node.getName(), Messages.SIGNATURE_KEY)) {
				// Exclude signature element from signature payload
			} else {
				s.append('<').append(node.getName()).append('>');
				if (node instanceof Leaf) {
					s.append(((Leaf) node).getValue());
				} else {
					for (Node2 n : ((Branch) node).children) {
						appendNode(n, s);
					}
				}
				s.append("</").append(node.getName()).append('>');
			}
		}

		/**
		 * Uses the first top-level element named ROOT_ELEMENT and keeps each direct child's text
		 * content as a leaf, so any nested markup flattens to text. A missing document or root
		 * gives null.
		 */
		static final Config loadConfig() {
			final Document doc = openConfigDocument();
			for (final Element q : childElements(doc)) {
				if (Strings.equal(q.getLocalName(), Messages.ROOT_ELEMENT)) {
					Branch root = new Branch(Messages.ROOT_ELEMENT);
					for (final Element e : childElements(q)) {
						final String n = e.getLocalName();
						final String v = e.getTextContent();
						root.children.add(new Leaf(n, v));
					}
					final Config c = new Config(root);
					return c;
				}
			}
			return null;
		}

		/**
		 * Sources are tried in order: inline XML from ConfigSource, then the class loader
		 * resources named by ConfigSource, CONFIG_RESOURCE and FALLBACK_CONFIG_RESOURCE. The class
		 * loader is consulted only when no inline XML was usable.
		 */
		private static Document openConfigDocument() {
			InputStream stream = null;
			final String xml = ConfigSource.getXml();
			if (!Strings.isEmpty(xml)) {
				try {
					stream = new ByteArrayInputStream(xml.getBytes(ENCODING));
				} catch (UnsupportedEncodingException ignored) {
				}
			}
			final ClassLoader cl = ConfigSource.getClassLoader();
			if (stream == null && cl != null) {
				final String r = ConfigSource.getResourceName();
				if (r != null) {
					stream = cl.getResourceAsStream(r);
				}
				if (stream == null) {
					stream = cl.getResourceAsStream(Messages.CONFIG_RESOURCE);
				}
				if (stream == null) {
					stream = cl.getResourceAsStream(Messages.FALLBACK_CONFIG_RESOURCE);
				}
			}
			if (stream == null) {
				return null;
			}
			try {
				// Any parse failure gives null, which load reports as NO_LICENSE.
				return XmlLoader.load(stream);
			} catch (Exception ignored) {
				return null;
			}
		}

		/**
		 * Holds one named text value.
		 */
		static class Leaf extends Node2 {

			private String value;

			Leaf(final String name, final String value) {
				super(name);
				setValue(value);
			}

			final String getValue() {
				return value;
			}

			private final void setValue(final String value) {
				this.value = value;
			}

		}

		/**
		 * Holds child nodes in document order; that order fixes the signed payload text.
		 */
		static class Branch extends Node2 {

			ArrayList<Node2> children = new ArrayList<Node2>();

			Branch(final String name) {
				super(name);
			}

		}

		/**
		 * Base type for the name shared by leaves and branches.
		 */
		abstract static class Node2 {

			private String name;

			protected Node2(final String name) {
				setName(name);
			}

			final String getName() {
				return name;
			}

			private final void setName(final String name) {
				this.name = name;
			}

		}

	}

}
