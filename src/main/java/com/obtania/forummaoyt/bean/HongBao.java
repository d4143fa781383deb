package com.obtania.forummaoyt.bean;

import java.io.Serializable;

/**
 * A red packet of the user's red packet list.
 */
public class HongBao implements Serializable {
}
