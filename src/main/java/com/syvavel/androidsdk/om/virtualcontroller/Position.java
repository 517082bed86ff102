package com.syvavel.androidsdk.om.virtualcontroller;

import java.io.Serializable;

/**
 * Where a Component sits; no member of it is read.
 */
public class Position implements Serializable {
}
