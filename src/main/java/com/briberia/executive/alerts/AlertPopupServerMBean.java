package com.briberia.executive.alerts;

import org.apache.commons.lang.ClassUtils;

/**
 * the interface of AlertPopupServer
 *
 * this is the MBean that AlertPopupServer registers
 * 
 */
public interface AlertPopupServerMBean
{
    /**
     * Expands to "com.briberia.executive.alerts:name=AlertPopup". Server and client both build the
     * name from here, so a change affects both ends together.
     */
    String MBEAN_NAME = ClassUtils.getPackageName(AlertPopupServerMBean.class) + ":name=AlertPopup";

    /**
     * shows the corresponding message String in PopupMessages.properties defined by the messageId argument
     * 
     * does <b>NOT</b> add one more line to an existing String, overwrites the existing one
     * 
     * @param messageId
     */
    void setMessageId(String messageId);

    /**
     * shows the corresponding message String in PopupMessages.properties defined by the messageId argument
     * 
     * additionally a second String can be passed, optionalText, which will append after a whitespace to message String
     * 
     * does <b>NOT</b> add one more line to an existing String, overwrites the existing one
     * 
     * @param messageId
     * @param optionalText
     */
    void setMessageId(String messageId, String optionalText);

    /**
     * shows the corresponding message String in PopupMessages.properties defined by the messageId argument below the existing text
     * 
     * does <b>NOT</b> overwrite the existing String
     * 
     * @param messageId
     */
    void addMessageId(String messageId);

    /**
     * shows the corresponding message String in PopupMessages.properties defined by the messageId argument below the existing text
     * 
     * additionally a second String can be passed, optionalText, which will append after a whitespace to message String
     * 
     * does <b>NOT</b> overwrite the existing String
     * 
     * @param messageId
     * @param optionalText
     */
    void addMessageId(String messageId, String optionalText);

    /**
     * Unregisters the MBean and exits the server JVM. The remote call may therefore fail instead
     * of returning normally.
     */
    void stopServer();
}
