package com.welvavex.util.android.data;

import java.io.Serializable;

/**
 * Class providing a representation of an version number for the Java platform.
 * 
 * Note that this class ignores type (release, snapshot, debug vs release build, etc).
 */
public final class VersionNumber implements Serializable, Comparable<VersionNumber> {
	private static final long serialVersionUID = 1L;
	
	private final int majorVersion;
	private final int minorVersion;
	private final int revision;
	private final int build;
	/**
	 * Never null; may be empty; holds only letters, digits, '-' and '_'.
	 */
	private final String buildQualifier;

	/**
	 * Construct a VersionNumber with the provided major, minor, revision and
	 * build numbers and build qualifier.
	 */
	public VersionNumber(int majorVersion, int minorVersion, int revision, int build, String buildQualifier) {
		if (majorVersion < 0) {
			throw new IllegalArgumentException("Major version " + majorVersion + " may not be negative");
		}
		if (minorVersion < 0) {
			throw new IllegalArgumentException("Minor version " + minorVersion + " may not be negative");
		}
		if (revision < 0) {
			throw new IllegalArgumentException("Revision " + revision + " may not be negative");
		}
		if (build < 0) {
			throw new IllegalArgumentException("Build number " + build + " may not be negative");
		}
		if (buildQualifier == null) {
			throw new IllegalArgumentException("Build qualifier must be provided (may be empty String)");
		}
		if (!isSimpleString(buildQualifier)) {
			// Also rejects internal whitespace from parse, e.g. "1.0.2 beta" gives qualifier "
			// beta", which fails here.
			throw new IllegalArgumentException("Build qualifier may not contain illegal characters (was: '" + buildQualifier + "')");
		}
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.revision = revision;
		this.build = build;
		this.buildQualifier = buildQualifier;
	}

	/**
	 * Parse a version number "major.minor.revision.build" in string form, as 
	 * returned by {@link #toString()}.  Trims whitespace, tolerant of different
	 * field lengths (uses zero for missing fields, ignores fields after the fourth).
	 * Also tolerant of build qualifiers, such as "1.4.40.RC1", "2.0.1-beta", etc.
	 */
	public static VersionNumber parse(String version) {
		if (version == null) {
			throw new IllegalArgumentException("Version string may not be null");
		}
		String[] versionFields = version.trim().split("[\\.]");
		//
		// Examples of legal version strings:
		// 3.9
		// 3.0.0
		// 3.3.0.2
		// 1.2.0r20110103-1553
		// 1.0.2-beta
		// 0.5e.EXP
		// 1.4.40.RC1
		// .RR2601
		// 3.x.0-RR2101
		//
		
		int majorVersion = 0;
		StringBuilder buildQualifierBuilder = new StringBuilder();
		
		if (versionFields.length >= 1) {
			majorVersion = parseVersionPart(versionFields[0], buildQualifierBuilder);
		}
		
		int minorVersion = 0;
		if (versionFields.length >= 2) {
			minorVersion = parseVersionPart(versionFields[1], buildQualifierBuilder);
		}
		
		int revision = 0;
		if (versionFields.length >= 3) {
			revision = parseVersionPart(versionFields[2], buildQualifierBuilder);
		}
		
		int build = 0;
		if (versionFields.length >= 4) {
			build = parseVersionPart(versionFields[3], buildQualifierBuilder);
		}

		String buildQualifier = buildQualifierBuilder.toString().trim();
		return new VersionNumber(majorVersion, minorVersion, revision, build, buildQualifier);
	}
	
	private static int parseVersionPart(String s, StringBuilder buildQualifier) {
		int qualifierStart;
		for (qualifierStart = 0; qualifierStart<s.length(); ++qualifierStart) {
			char c = s.charAt(qualifierStart);
			if (!Character.isDigit(c)) {
				break;
			}
		}
		int result = 0;
		if (qualifierStart > 0) {
			try {
				result = Integer.parseInt(s.substring(0, qualifierStart));
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Version string '" + s + "' does match expected format");
			}
		}
		buildQualifier.append(s.substring(qualifierStart));
		return result;
	}

	/** 
	 * Returns true if the string contains only legal characters - Alpha, Numeric, or '-' and '_'
	 */
	private static boolean isSimpleString(String s) {
		if (s == null) {
			return false;
		}
		boolean result = true;
		for (int i=0; i<s.length(); ++i)	{
			char c = s.charAt(i);
			if (!(   Character.isLetterOrDigit(c) || (c=='-') || (c=='_')   ))	{
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public int compareTo(VersionNumber o) {
		int majorDelta = majorVersion - o.majorVersion;
		if (majorDelta != 0) {
			return majorDelta;
		}
		int minorDelta = minorVersion - o.minorVersion;
		if (minorDelta != 0) {
			return minorDelta;
		}
		int revisionDelta = revision - o.revision;
		if (revisionDelta != 0) {
			return revisionDelta;
		}
		return 0;
	}
	
	/**
	 * Generated equals method based exactly on {@link #compareTo(VersionNumber)}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VersionNumber that = (VersionNumber) o;
		// Compares the same three fields as compareTo, keeping equals consistent with ordering.
		if (majorVersion != that.majorVersion) return false;
		if (minorVersion != that.minorVersion) return false;
		return revision == that.revision;
	}
	
	/** 
	 * Generated hashCode method based exactly on the members
	 * used by {@link #compareTo(VersionNumber)} (note that it 
	 * does not use build or buildQualifier, like the other methods).
	 */
	@Override
	public int hashCode() {
		// Hashes exactly the fields equals uses, so equal versions hash equally.
		int result = majorVersion;
		result = 31 * result + minorVersion;
		result = 31 * result + revision;
		return result;
	}

	@Override
	public String toString() {
		// Always writes all four numeric fields, followed by the build qualifier.
		return String.format("%d.%d.%d.%d%s", majorVersion, minorVersion, revision, build, buildQualifier);
	}
	
	public int getMajorVersion() {
		return majorVersion;
	}
	
	public int getMinorVersion() {
		return minorVersion;
	}
	
	public int getRevision() {
		return revision;
	}

	public int getBuild() {
		return build;
	}
	
	public String getBuildQualifier() {
		return buildQualifier;
	}
}
