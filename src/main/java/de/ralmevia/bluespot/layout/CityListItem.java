/*
 * Wraps either a city or an info page as one row of a city list, with the infoPage flag telling
 * which entity getDataObject returns. A city row starts not offline, not updateable, with wifi
 * copied from the city and a download progress of 100. Its offline, update, version and download
 * state are then changed through setters. An info page row only gets an id and a title.
 */
package de.ralmevia.bluespot.layout;

import android.graphics.drawable.Drawable;

import de.ralmevia.bluespot.entities.City;
import de.ralmevia.bluespot.entities.InfoPage;

public class CityListItem {

	private long id;
	private Drawable icon;
	private boolean updateable;
	private boolean downloadingNow;
	private boolean infoPage = false;
	private String name;
	private float version;
	private boolean offline;
	private boolean wifi;
	private int downloadingCurrent;

	private Object dataObject;

	public CityListItem(City city) {
		// Both null checks run before any field is copied, so a bad city fails with
		// NullPointerException instead of leaving a half-filled item.
		if (city == null) {
			throw new NullPointerException("City is null");
		}

		if (city.id == null) {
			throw new NullPointerException("City.id is null");
		}

		this.id = city.id;
		this.name = city.name;

		// Without offline data the version keeps its default of 0.
		if (city.offline != null) {
			this.version = city.offline.versionNumber;
		}

		this.offline = false;
		this.updateable = false;
		// 100 together with downloadingNow false means no download in progress, so isDownloading
		// reports false until setDownloading is called.
		this.downloadingCurrent = 100;
		this.downloadingNow = false;
		if (city.hasWifi) {
			this.wifi = true;
		} else {
			this.wifi = false;
		}
		this.dataObject = city;
	}

	public CityListItem(InfoPage infoPage) {
		this.infoPage = true;
		if (infoPage == null) {
			throw new IllegalArgumentException("InfoPage is null");
		}

		if (infoPage.id == null) {
			throw new NullPointerException("City.id is null");
		}

		this.id = infoPage.id;
		this.name = infoPage.title;
		this.dataObject = infoPage;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getVersion() {
		return version;
	}

	public void setVersion(float version) {
		this.version = version;
	}

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean newState) {
		this.offline = newState;
	}

	public boolean isUpdateable() {
		return updateable;
	}

	public void setUpdateable(boolean newState) {
		this.updateable = newState;
	}

	public boolean isInfoPage() {
		return infoPage;
	}

	public void setInfoPage(boolean infoPage) {
		this.infoPage = infoPage;
	}

	/**
	 * The primitive id is boxed on return.
	 */
	public Long getId() {
		return id;
	}

	public Object getDataObject() {
		return dataObject;
	}

	public int getDownloadingCurrent() {
		return downloadingCurrent;
	}

	public boolean isDownloading() {
		// A row counts as downloading while the flag is set or progress is below 100, so for
		// example setDownloading(40, false) still reports true.
		return (downloadingNow || downloadingCurrent < 100);
	}

	public void setDownloading(final int current, boolean downloading) {
		// Values above 100 are clamped to 100; lower values, including negatives, are kept as
		// given.
		this.downloadingCurrent = (current > 100 ? 100 : current);
		this.downloadingNow = downloading;
	}

	public boolean isWifi() {
		return wifi;
	}

	public void setWifi(boolean newState) {
		this.wifi = newState;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CityListItem{");
		sb.append("id=").append(id);
		sb.append(", icon=").append(icon);
		sb.append(", name='").append(name).append('\'');
		sb.append(", version=").append(version);
		sb.append(", offline=").append(offline);
		sb.append(", updateable=").append(updateable);
		sb.append(", downloadingCurrent=").append(downloadingCurrent);
		sb.append(", infoPage=").append(infoPage);
		sb.append(", dataObject=").append(dataObject);
		sb.append(", downloadingNow=").append(downloadingNow);
		sb.append('}');
		return sb.toString();
	}
}
