/*
 * Works out a device's type and capacity from its name and keeps the result in static fields
 * shared across the process: a type code, the name, and a capacity string such as "150AH". Either
 * setDeviceType or setNewType reads the name. Each one stores the name first, then sets the type
 * and the capacity, replacing any earlier result. The three UUID getters pick their UUID set from
 * the stored type, so one of the setters must run before them.
 */
package com.pelvitix.battery.main.utils;

import android.util.Log;

import java.util.UUID;

public class UUIDHelper{
	public static final String SLPO10N_SIGN="SLPO10N";
	public static final String SLPO20N_SIGN="SLPO20N";
	public static final String SLPO15N_SIGN="SLPO15N";
	public static final String SLPO20M_SIGN="SLPO20M";
	public static final String SLPO20H_SIGN="SLPO20H";
	public static final String SLPO30N_SIGN="SLPO30N";
	public static final String SLPO05N_SIGN="SLPO05N";
	public static final String SLPO_10N_SIGN="SLPO-10N";
	public static final String SLPO_15N_SIGN="SLPO-15N";
	public static final String SLPO15M_SIGN="SLPO15M";
	
	
	public static final String SLPO_20N_SIGN="SLPO-20N";
	public static final String SLPO10_SIGN="SLPO10";
	public static final String CAPACITY_SLPO30N="300AH";
	
	public static final String CAPACITY_SLPO10N="100AH";
	public static final String CAPACITY_SLPO20N="200AH";
	public static final String CAPACITY_SLPO15N="150AH";
	public static final String CAPACITY_SLPO_20N="200AH";
	public static final String CAPACITY_SLPO_10N="100AH";
	public static final String CAPACITY_SLPO_15N="150AH";
	public static final String CAPACITY_SLPO15M="150AH";
	public static final String CAPACITY_SLPO10="100AH";
	public static final String CAPACITY_SLPO05N="50AH";
	
	public static final String GUANJUN_1="SLPO102";
	public static final String GUANJUN_2="SLPO-";
	public static final String FEIGUANJUN_1="SLPO-10N";
	public static final String FEIGUANJUN_2="SLPO-15N";
	public static final String FEIGUANJUN_3="SLPO-20N";
	public static final String FEIGUANJUN_4="SLPO";
	public static final int TYPE_SLPO10=0;//前缀为SLPO10的BOX
    public static final int TYPE_SLPO10N=1;//前缀为SLPO10N SLPO15N SLPO20N 等的BOX
    public static final int TYPE_GUANJUN=10;
    public static final int TYPE_FEIGUANJUN=11;
    
    /**
     * Until a setter runs, the type stays TYPE_SLPO10, so the UUID getters return the
     * FFF0/FFF1/FFF2 set.
     */
    private static int typeDevice=TYPE_SLPO10;
    private static String deviceName="";
    private static String deviceCapacity="";
    
     static final UUID UUID_SERVICE=UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
     static final UUID UUID_WRITE=UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");
     static final UUID UUID_NOTIFICATION=UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");   
    //TYPE_SLPO10N 与 TYPE_FEIGUANJUN 使用的UUID
    static final UUID UUID_SERVICE_SLPO10N=UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_WRITE_SLPO10N=UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    static final UUID UUID_NOTIFICATION_SLPO10N=UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    
    
    
    
    /**
     * Maps a name to TYPE_SLPO10N and a fixed capacity if the name contains any of the listed
     * signs, and to TYPE_SLPO10 with 100AH otherwise.
     */
    public static void setDeviceType(String name)
    {
    	setDeviceName(name);
    	// This uses contains, not startsWith, so a sign anywhere in the name matches. A null name
    	// is stored first and then throws NullPointerException here.
    	if(name.contains(UUIDHelper.SLPO10N_SIGN)
    			 ||name.contains(UUIDHelper.SLPO20N_SIGN)
    			 ||name.contains(UUIDHelper.SLPO15N_SIGN)
    			 ||name.contains(UUIDHelper.SLPO20M_SIGN)
    			 ||name.contains(UUIDHelper.SLPO20H_SIGN)
    			 ||name.contains(UUIDHelper.SLPO30N_SIGN)
    			 ||name.contains(UUIDHelper.SLPO05N_SIGN)
    			 ||name.contains(UUIDHelper.SLPO15M_SIGN)
    			)
    	{
    		setTypeDevice(UUIDHelper.TYPE_SLPO10N);
    		// The tests run in this order, so a name holding both SLPO10N and SLPO15N gets 100AH.
    		if(name.contains(UUIDHelper.SLPO10N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO10N);
    		}
    		else if(name.contains(UUIDHelper.SLPO15N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO15N);
    		}
    		else if(name.contains(UUIDHelper.SLPO20N_SIGN)
   			 ||name.contains(UUIDHelper.SLPO20M_SIGN)
   			 ||name.contains(UUIDHelper.SLPO20H_SIGN)
   			)
  		    {
  			    // SLPO20N, SLPO20M and SLPO20H all map to 200AH.
  			    setDeviceCapacity(UUIDHelper.CAPACITY_SLPO20N);
  		    }  		
    		else if(name.contains(UUIDHelper.SLPO30N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO30N);
    		}
    		else if(name.contains(UUIDHelper.SLPO05N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO05N);
    		}
    		else if(name.contains(UUIDHelper.SLPO15M_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO15M);
    		}
    		else if(name.contains(UUIDHelper.SLPO_10N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO_10N);
    		}
    		else if(name.contains(UUIDHelper.SLPO_15N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO_15N);
    		}
    		else if(name.contains(UUIDHelper.SLPO_20N_SIGN))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO_20N);
    		}
    	}
    	else
    	{
    		// Any name with none of the signs gets TYPE_SLPO10 and 100AH.
    		setTypeDevice(UUIDHelper.TYPE_SLPO10);
    		setDeviceCapacity(UUIDHelper.CAPACITY_SLPO10);
    	}
    }
    
    
    /**
     * Splits names into TYPE_GUANJUN or TYPE_FEIGUANJUN and reads the capacity from two digits in
     * the name, which are multiplied by ten.
     */
    public static void setNewType(String name)
    {
    	Log.d("devtag", "name is "+name);
    	setDeviceName(name);
    	// This runs first because a name starting with SLPO102 lacks the hyphen and would
    	// otherwise reach the last branch, which gives TYPE_FEIGUANJUN.
    	if(name.startsWith(UUIDHelper.GUANJUN_1))
    	{
    		setTypeDevice(UUIDHelper.TYPE_GUANJUN);
    		setDeviceCapacity(UUIDHelper.CAPACITY_SLPO10N);
    		Log.d("devtag", "set devices version_guanjun, capacity is "+UUIDHelper.CAPACITY_SLPO10N);
    	}
    	else if(name.startsWith(UUIDHelper.GUANJUN_2))//例如 SLPO-15N13A80094000
    	{
    		if(name.startsWith(UUIDHelper.FEIGUANJUN_1)
    				||name.startsWith(UUIDHelper.FEIGUANJUN_2)
    				||name.startsWith(UUIDHelper.FEIGUANJUN_3)
    				)
    		{
    			setTypeDevice(UUIDHelper.TYPE_FEIGUANJUN);
    			Log.d("devtag", "1 set devices version_feiguanjun");
    		}
    		else
    		{
    			setTypeDevice(UUIDHelper.TYPE_GUANJUN);
    			Log.d("devtag", "set devices version_guanjun");
    		}	
    		
    		int start=5;//SLPO-
    		int digitCount=2;  
    		// The capacity comes from the two characters after the last SLPO-. For
    		// SLPO-15N13A80094000, begin is 5 and the substring is "15", which gives "150AH".
    		int begin=name.lastIndexOf(UUIDHelper.GUANJUN_2)+start;
    		int end=begin+digitCount;
    		// This substring sits outside the try, so the name needs at least two characters after
    		// the marker; only failures to parse fall back below.
    		String capacity=name.substring(begin, end);
    		try{
    			int value=Integer.parseInt(capacity);
    			setDeviceCapacity((value*10)+"AH");
    			Log.d("devtag", "set capacity is "+(value*10)+"AH");
    		}catch(Exception e)
    		{
    			// Characters that are not digits, such as "1A", fall back to 100AH.
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO10);
    			Log.d("devtag", "set capacity is "+UUIDHelper.CAPACITY_SLPO10);
    		}
    	}
    	else
    	{
    		setTypeDevice(UUIDHelper.TYPE_FEIGUANJUN);
    		Log.d("devtag", "2 set devices version_feiguanjun");
    		int start=4;//SLPO
    		int digitCount=2;  
    		// The same rule applies after the last SLPO: SLPO20N... gives "20" and 200AH. If SLPO
    		// is absent, lastIndexOf returns -1 and begin becomes 3.
    		int begin=name.lastIndexOf(UUIDHelper.FEIGUANJUN_4)+start;
    		int end=begin+digitCount;
    		String capacity=name.substring(begin, end);
    		// "05" is matched on its own; parseInt would also give 5, which is 50AH.
    		if(capacity.equalsIgnoreCase("05"))
    		{
    			setDeviceCapacity(UUIDHelper.CAPACITY_SLPO05N);
    			Log.d("devtag", "set capacity is "+UUIDHelper.CAPACITY_SLPO05N);
    		}
    		else
    		{
    			try{
	    			int value=Integer.parseInt(capacity);
	    			setDeviceCapacity((value*10)+"AH");
	    			Log.d("devtag", "set capacity is "+(value*10)+"AH");
    			}catch(Exception e)
    			{
    				e.printStackTrace();
    				setDeviceCapacity(UUIDHelper.CAPACITY_SLPO10);   
    				Log.d("devtag", "set capacity is "+UUIDHelper.CAPACITY_SLPO10);
    			}
    		}
    	}
    }
    
    /**
     * TYPE_SLPO10N and TYPE_FEIGUANJUN get the ff00 service; every other type, including
     * TYPE_GUANJUN and the default, gets FFF0.
     */
    public static UUID getServiceUUID()
    {
    	UUID uuid=UUID_SERVICE;
    	if(getTypeDevice()==TYPE_SLPO10N||getTypeDevice()==TYPE_FEIGUANJUN)
    	{
    		uuid=UUID_SERVICE_SLPO10N;
    	}
    	return uuid;
    }
    
    /**
     * This follows the same type rule as getServiceUUID and picks ff02 or FFF2.
     */
    public static UUID getServiceWriteUUID()
    {
    	UUID uuid=UUID_WRITE;
    	if(getTypeDevice()==TYPE_SLPO10N||getTypeDevice()==TYPE_FEIGUANJUN)
    	{
    		uuid=UUID_WRITE_SLPO10N;
    	}
    	return uuid;
    }
    
    /**
     * This follows the same type rule and picks ff01 or FFF1.
     */
    public static UUID getServiceNotificationUUID()
    {
    	UUID uuid=UUID_NOTIFICATION;
    	if(getTypeDevice()==TYPE_SLPO10N||getTypeDevice()==TYPE_FEIGUANJUN)
    	{
    		uuid=UUID_NOTIFICATION_SLPO10N;
    	}
    	return uuid;
    }

	public static int getTypeDevice() {
		return typeDevice;
	}

	/**
	 * Setting the type directly changes which UUID set the getters return and leaves the name and
	 * capacity as they are.
	 */
	public static void setTypeDevice(int typeDevice) {
		UUIDHelper.typeDevice = typeDevice;
	}


	public static String getDeviceName() {
		return deviceName;
	}


	public static void setDeviceName(String deviceName) {
		UUIDHelper.deviceName = deviceName;
	}


	public static String getDeviceCapacity() {
		return deviceCapacity;
	}


	public static void setDeviceCapacity(String deviceCapacity) {
		UUIDHelper.deviceCapacity = deviceCapacity;
	}
}
