package com.mivitra.taxidriver.client.feature.currentjob;

/**
 * Asks the current-job screen to refresh its title.
 */
public class EventSetTitle {
}
