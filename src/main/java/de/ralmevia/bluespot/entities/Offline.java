package de.ralmevia.bluespot.entities;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Sizes arrive as strings like "12.5 MB", a number and a unit separated by one space.
 */
public class Offline extends BluespotEntity implements Serializable {

	public Long id;
	@SerializedName("version_number")
	public float versionNumber;
	public String info;

	@SerializedName("file_sizes")
	public HashMap<String, String> filesSizes;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Offline");
		sb.append("{id=").append(id);
		sb.append("{versionNumber=").append(versionNumber);
		sb.append(", info='").append(info).append('\'');
		sb.append(", filesSizes=").append(filesSizes);
		sb.append('}');
		return sb.toString();
	}

	public int getFileSizeInBytes(String fileSizeKey) {

		if (!filesSizes.containsKey(fileSizeKey)) {
			throw new IllegalArgumentException("FileSizeKey not found in package.");
		}

		// A value with no space throws ArrayIndexOutOfBoundsException; an unknown unit counts as
		// bytes.
		String[] size = filesSizes.get(fileSizeKey).split(" ");
		String sizeUnit = size[1];

		int multiplicator = 1;

		if ("KB".equals(sizeUnit)) {
			// Units are decimal: "1.5 MB" gives 1,500,000 bytes.
			multiplicator = 1000;
		} else if ("MB".equals(sizeUnit)) {
			multiplicator = 1000 * 1000;
		} else if ("GB".equals(sizeUnit)) {
			multiplicator = 1000 * 1000 * 1000;
		}

		// The cast caps at Integer.MAX_VALUE, so "3 GB" cannot exceed about 2.1 GB; a bad number
		// throws NumberFormatException.
		return (int) (Float.parseFloat(size[0]) * multiplicator);
	}

	/**
	 * Checks if a downloaded file has the correct size.
	 * 
	 * @param fileSizeKey
	 *            FileSizeKey of the offline package.
	 * @param filesize
	 *            Filesize of the downloaded file.
	 * @return True if the downloaded file has the correct filesize. False otherwise.
	 */
	public boolean fileHasCorrectSize(String fileSizeKey, long filesize) {

		if (!filesSizes.containsKey(fileSizeKey)) {
			throw new IllegalArgumentException("FileSizeKey not found in package.");
		}

		String[] size = filesSizes.get(fileSizeKey).split(" ");
		String sizeUnit = size[1];

		long multiplicator = 1;

		if ("KB".equals(sizeUnit)) {
			multiplicator = 1000;
		} else if ("MB".equals(sizeUnit)) {
			multiplicator = 1000 * 1000;
		} else if ("GB".equals(sizeUnit)) {
			multiplicator = 1000 * 1000 * 1000;
		}

		boolean correctSize = false;

		/*
		 * Due to the fact, that we get rounded values, we try to take that into account.
		 */
		try {
			// The file size is rounded to as many decimals as the given value has: 2,600,000 bytes
			// match "2.6 MB", 3,200,000 bytes match "3 MB".
			String[] number = size[0].split("\\.");
			double scale = Math.pow(10, number.length > 1 ? number[1].length() : 0);
			correctSize = Math.round(filesize * scale / multiplicator) / scale == Double.valueOf(size[0]);
		} catch (NumberFormatException nfe) {

		}

		return correctSize;
	}
}
