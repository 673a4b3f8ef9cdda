/*
 * Single callback that receives the ReportedPOIResponse for a newly reported POI.
 */
package com.lornezo.interfaces;

import com.lornezo.model.threads.ReportedPOIResponse;

public interface POIReportListener {

    public void newPOIReported(ReportedPOIResponse response);
}
