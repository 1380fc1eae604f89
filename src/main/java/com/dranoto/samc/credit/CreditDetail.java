package com.dranoto.samc.credit;

/**
 * Stores the information about a credit: the header and footer file paths
 * and the background color.
 */
public class CreditDetail {
    public String headerFilePath, footerFilePath;
    /**
     * Packed colour parsed from hex text; the top bit can make it negative.
     */
    public int color;
}
