/*
 * Builds CreditDetail objects from a properties file in a credits folder under the application's
 * external cache directory, and holds one CreditDetail picked for export. getCreditDetails reads
 * the file again on each call and returns a fresh list. The export choice is a plain field:
 * setExportCreditDetail replaces it, getExportCreditDetail returns it, and it is null until set.
 */
package com.dranoto.samc.credit;

import com.dranoto.samc.SamcApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the credits listed in the credits properties file. Also keeps the
 * credit chosen for export.
 */
public class CreditStore
{
    private static final String CREDITS = "/credits/";
    private static final String HEADER  = ".header";
    private static final String FOOTER  = ".footer";
    private static final String COLOR   = ".color";

    /**
     * Keys are built from this prefix, an index and a suffix; for example, index 0 with HEADER
     * gives the prefix followed by "0.header".
     */
    private static final String SONY_CREDITS            = "sony.credits.";
    private static final String SONY_CREDITS_COUNT      = SONY_CREDITS + "count";
    private static final String SONY_CREDITS_PROPERTIES = SONY_CREDITS + "properties";

    private SamcApplication application;
    private CreditDetail    exportCreditDetail;

    public CreditStore(SamcApplication application)
    {
        this.application = application;
        this.exportCreditDetail = null;
    }

    public List<CreditDetail> getCreditDetails()
    {
        final List<CreditDetail> creditDetails = new ArrayList<CreditDetail>();
        File cacheDir = application.getExternalCacheDir();
        File creditsDir = new File(cacheDir, CREDITS);
        File propertiesFile = new File(creditsDir, SONY_CREDITS_PROPERTIES);
        Properties properties = new Properties();
        try {
            FileInputStream fis = new FileInputStream(propertiesFile);
            properties.load(fis);
            // Indexes run from 0 to count - 1. A missing or non-numeric count makes
            // Integer.valueOf throw NumberFormatException, which the IOException handler below
            // does not catch.
            int count = Integer.valueOf(properties.getProperty(SONY_CREDITS_COUNT));
            for (int i = 0; i < count; i++)
            {
                CreditDetail creditDetail = new CreditDetail();
                creditDetail.headerFilePath = new File(creditsDir, properties.getProperty(SONY_CREDITS + i + HEADER))
                        .getAbsolutePath();
                creditDetail.footerFilePath = new File(creditsDir, properties.getProperty(SONY_CREDITS + i + FOOTER))
                        .getAbsolutePath();
                // The color may carry a 0x prefix and is parsed as hex through a long so that
                // eight-digit ARGB values fit: "0xFF00FF00" becomes 4278255360, and intValue turns
                // that into -16711936.
                creditDetail.color = Long
                        .valueOf(properties.getProperty(SONY_CREDITS + i + COLOR).replaceFirst("0x", ""), 16)
                        .intValue();
                creditDetails.add(creditDetail);
            }
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return creditDetails;
    }

    public CreditDetail getExportCreditDetail()
    {
        return exportCreditDetail;
    }

    public void setExportCreditDetail(CreditDetail exportCreditDetail)
    {
        this.exportCreditDetail = exportCreditDetail;
    }
}
