/*
 * Prints 1 as two uppercase hex digits with a leading zero, "01".
 */
package com.fentara.util;

public class Test6 {
	public static void main(String args[]){
		  System.out.println(String.format("%1$02X", 1));
	}
}
