// Stand-in for the maker's library (com.briberia.commons), which can't be had: called members only.
package com.briberia.commons.management;

import javax.management.NotificationBroadcasterSupport;

/**
 * Base class of MBeans that send JMX notifications.
 */
public class NotificationEmitterSupport extends NotificationBroadcasterSupport {
}
