package jmil.apps.spark4dct;

// enum SPARK4DCTSessionType
// Enum to define active session type

enum SPARK4DCTSessionType { //What four DCT session mode are we in? undefined, CT4DEditor, RPMAcquire, Simulate, Automatic Resort      
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    UNDEFINED, CT4DEDIT, RPMONLY, SIMULATE, AUTOMATICRESORT;
}
