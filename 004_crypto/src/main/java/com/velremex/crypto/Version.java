/*
 * Maps a one-byte serialized version tag to a constant that carries major, minor and revision
 * numbers. The only constant, V_0_0_1, uses tag 0 and is the current version.
 */
package com.velremex.crypto;

public enum Version {

	V_0_0_1((byte)0, 0, 0, 1);

	private byte serializableVersion;
	private int majorVersion;
	private int minorVersion;
	private int revision;

	public static final int BYTES_LENGTH = 1;

	Version(byte version, int majorVersion, int minorVersion, int revision) {
		this.serializableVersion = version;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.revision = revision;
	}

	public byte getSerializableVersion() {
		return serializableVersion;
	}

	public boolean isCurrent() {
		return this.equals(Version.getCurrent());
	}

	public static Version getCurrent() {
		return V_0_0_1;
	}

	public static Version findVersionBy(final byte versionAsByte) {
		for(Version aVersion : Version.values()) {
			if(aVersion.serializableVersion == versionAsByte) {
				return aVersion;
			}
		}
		return null;
	}

	/**
	 * Reads the tag from the first byte of data (BYTES_LENGTH is 1). Null or empty input, or an
	 * unknown tag, yields null.
	 */
	public static Version findVersionFor(final byte[] data) {
		if(data!=null && data.length != 0) {
			return findVersionBy(data[0]);
		} else {
			return null;
		}
	}
}
