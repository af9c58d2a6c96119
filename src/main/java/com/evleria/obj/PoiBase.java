/*
 * A map point of interest that is an OverlayItem placed at MapCoordinate(x, y) with its name as
 * the title. It also keeps its own name, address, phone, details, picture id, coordinates and id
 * as public fields with getters and setters. It can travel as a Parcel or by Java serialization.
 * The parcel carries only name, address, tel, x, y and id. writeToParcel writes them, and CREATOR
 * or readFromParcel reads them back in the same order, so details and picture id come back as
 * their defaults.
 */
package com.evleria.obj;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.evleria.maplet.MapCoordinate;
import com.evleria.maplet.OverlayItem;

import java.io.Serializable;

public class PoiBase extends OverlayItem implements Parcelable ,Serializable {

	private final static long serialVersionUID = 1L;

	/**
	 * Rebuilds through the six-argument constructor, so the new object has sDeepDetail "" and
	 * nPicId 0.
	 */
	public static final Parcelable.Creator<PoiBase> CREATOR = new Parcelable.Creator<PoiBase>() {
		public PoiBase createFromParcel(Parcel in) {

			String name = in.readString();
			String address = in.readString();
			String tel = in.readString();
			int x = in.readInt();
			int y = in.readInt();
			int id = in.readInt();
			PoiBase p = new PoiBase( name, address, tel, x, y, id);
			return p;
		}

		public PoiBase[] newArray(int size) {
			return new PoiBase[size];
		}
	};

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getsDeepDetail() {
		return sDeepDetail;
	}

	public void setsDeepDetail(String sDeepDetail) {
		this.sDeepDetail = sDeepDetail;
	}

	public int getnPicId() {
		return nPicId;
	}

	public void setnPicId(int nPicId) {
		this.nPicId = nPicId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Fields start at "" or 0, so a constructor that does not set one keeps that default; the
	 * four-argument form, for example, leaves tel "".
	 */
	public String name = "";

	public String address = "";

	public String tel = "";

	public String sDeepDetail = "";

	public int nPicId = 0;

	public int x = 0;

	public int y = 0;

	public int id = 0;

	public PoiBase(String name, String address, int x, int y) {
		super(new MapCoordinate(x, y), name, null);
		this.name = name;
		this.address = address;
		this.x = x;
		this.y = y;
	}

	public PoiBase(String name, String address, String tel, int x, int y) {
		super(new MapCoordinate(x, y), name, null);
		this.name = name;
		this.address = address;
		this.tel = tel;
		this.x = x;
		this.y = y;
	}

	public PoiBase(String name, String address, String tel, int x, int y, int id) {
		super(new MapCoordinate(x, y), name, null);
		this.name = name;
		this.address = address;
		this.tel = tel;
		this.x = x;
		this.y = y;
		this.id = id;
	}

	public PoiBase(String name, String address, String details, String tel,
			int picid, int x, int y, int id, Drawable marker) {
		super(new MapCoordinate(x, y), name, null);
		this.name = name;
		this.address = address;
		this.tel = tel;
		this.x = x;
		this.y = y;
		this.id = id;
		this.nPicId = picid;
		this.sDeepDetail = details;
		// A null marker leaves m_Marker unassigned here.
		if (marker != null) {
			m_Marker = marker;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {

		out.writeString(name);
		out.writeString(address);
		out.writeString(tel);
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(id);

	}

	/**
	 * Must read in exactly the order writeToParcel writes, because reordering either side shifts
	 * every later value. Unlike CREATOR, it overwrites this existing object and touches none of
	 * the other fields.
	 */
	public void readFromParcel(Parcel in) {

		name = in.readString();
		address = in.readString();
		tel = in.readString();
		x = in.readInt();
		y = in.readInt();
		id = in.readInt();
	}

}
