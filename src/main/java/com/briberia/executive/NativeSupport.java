package com.briberia.executive;

import com.briberia.commons.lang.NativeInfo;

/**
 * Provides support to get the id of the local device or slot card.
 */
public class NativeSupport {
     /** Value for an invalid slot ID */
    public static final int INVALID_SLOTID = -1;
    
    /** Value for an invalid frame ID */
    public static final int INVALID_FRAMEID = -1;
    
    private static boolean nativeLibraryLoaded ;
    
    static {
    	// The library is loaded only outside development systems and only when this property names
    	// it. A library that cannot be found makes loadLibrary throw an error, which fails
    	// initialization of this class.
    	String controlLibraryName = System.getProperty("com.briberia.executive.controlLibraryName");
    	
    	if (!NativeInfo.isDevelopmentSystem() && (controlLibraryName != null)) {
    		System.loadLibrary(controlLibraryName);
    		nativeLibraryLoaded = true;
    	}	else {
    		nativeLibraryLoaded = false;
    	}


    }

    /**
     * this is a native method that gets the slot number from the control
     * system.
     *
     * @return the local slot number or INVALID_SLOTID
     */
    private static native int getOurSlotIdNative();

    /**
     * this is a native method that gets the frame number from the control
     * system.
     *
     * @return the local frame number or INVALID_FRAMEID
     */
    private static native int getOurFrameIdNative();

    /**
     * Method getOurSlotId.
     *
     * @return int
     */
    public static int getOurSlotId() {
        int slotId = INVALID_SLOTID;
        
        
        if (nativeLibraryLoaded) {
        	// The native value takes precedence here. The property is used only when the native
        	// value is INVALID_SLOTID or the library is not loaded.
        	slotId = getOurSlotIdNative();
        	
        }
        
        // without a valid slot id, fall back to the hardslotnumber system property
        if (slotId == INVALID_SLOTID)
        {
        	slotId = Integer.getInteger("com.briberia.executive.hardslotnumber", INVALID_SLOTID );
        }
                
        return slotId;
    }

    /**
     * Method getOurFrameId.
     *
     * @return int
     */
    public static int getOurFrameId() {
    	// For the frame id the property takes precedence over the native value, the reverse of
    	// getOurSlotId.
    	int frameId = Integer.getInteger("com.briberia.executive.framenumber", INVALID_FRAMEID);
    	
    	if (frameId != INVALID_FRAMEID) {
    		return frameId;
    	}
    	
    	if (nativeLibraryLoaded) {
    		return getOurFrameIdNative();
    	} else {
        	return INVALID_FRAMEID;
        }
    	
    }
}
