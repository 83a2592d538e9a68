/*
 * Shows a borderless frame that fills one display, with a read-only text pane for localized alert
 * messages, and publishes that frame as an MBean so another process can replace or append text and
 * shut it down. main picks the display from a head number, sizes and shows the frame, then
 * registers it. Each MBean message method looks up a key in the PopupMessages bundle, adds any
 * optional text, and passes the result to setLocalizedMessage or addLocalizedMessage, which keep
 * shownText and the pane in step. The MBean server and name are static, so only one popup per JVM
 * is published at a time.
 */
package com.briberia.executive.alerts;

import com.briberia.commons.display.DisplayInfoHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import org.apache.log4j.Logger;

/**
 * Displays an undecorated popup alert covering the selected display.
 * After running it you can send commands through the MBean, e.g. with PopupClient.
 *
 */
public class AlertPopupServer extends JFrame implements AlertPopupServerMBean
{
    /**
     * Used only by addMessageId, to record appended messages at warning level.
     */
    static Logger logger = Logger.getLogger(AlertPopupServer.class);
    private static final long serialVersionUID = 2560388075660003288L;
    private JPanel jContentPane = null;
    private JTextPane popupjTextPane = null;
    private ResourceBundle i18n;
    /**
     * Full text currently in the pane; it starts empty, so a first append yields text beginning
     * with two line breaks.
     */
    private String shownText = "";

    /**
     * Set by registerMBean and cleared by unregisterMBean; a non-null name means the popup is
     * registered.
     */
    private static MBeanServer mBeanServer;
    private static ObjectName mBeanName;

    /**
     * @throws HeadlessException
     * @see java.awt.Frame#Frame()
     */
    public AlertPopupServer() throws HeadlessException
    {
        super();
        initialize();
    }

    /**
     * @param gc
     * @see java.awt.Frame#Frame(java.awt.GraphicsConfiguration)
     */
    public AlertPopupServer(GraphicsConfiguration gc)
    {
        super(gc);
        initialize();
    }

    /**
     * @param title
     * @throws HeadlessException
     * @see java.awt.Frame#Frame(java.lang.String)
     */
    public AlertPopupServer(String title) throws HeadlessException
    {
        super(title);
        initialize();
    }

    /**
     * @param title
     * @param gc
     * @see java.awt.Frame#Frame(java.lang.String, java.awt.GraphicsConfiguration)
     */
    public AlertPopupServer(String title, GraphicsConfiguration gc)
    {
        super(title, gc);
        initialize();
    }

    /**
     * Every constructor runs this after the frame superclass is built; construction fails if the
     * bundle cannot be found, and setUndecorated must run before the frame is first shown.
     */
    private void initialize()
    {
        i18n = ResourceBundle.getBundle("PopupMessages");
        this.setContentPane(getJContentPane());
        this.setUndecorated(true);
    }

    /**
     * Publishes the popup on the first MBean server found in this JVM; if a name is already held
     * or no server exists it does nothing, and the frame still shows but cannot be reached
     * remotely.
     */
    private static void registerMBean(AlertPopupServer popup, String name)
    {
        if (mBeanName != null)
            return;

        //publish the popup as MBean
        ArrayList<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
        if (servers.isEmpty())
            return;

        mBeanServer = servers.get(0);

        try
        {
            mBeanName = new ObjectName(name);
            mBeanServer.registerMBean(popup, mBeanName);
        }
        catch (Exception e)
        {
            System.out.println(e);
            // not registered: a later call may publish again
            mBeanName = null;
        }
    }

    /**
     * Clearing the name only after a successful unregister lets registerMBean publish again; if
     * unregistering throws, the name stays set.
     */
    private void unregisterMBean() throws InstanceNotFoundException, MBeanRegistrationException
    {
        if (mBeanName == null)
            return;

        mBeanServer.unregisterMBean(mBeanName);
        mBeanName = null;
    }

    /**
     * This method initializes jContentPane
     * 
     * @return javax.swing.JPanel
     */
    private JPanel getJContentPane()
    {
        // Built lazily once; the text pane sits in the center of the border layout, so it takes up
        // the whole frame.
        if (jContentPane == null)
        {
            jContentPane = new JPanel();
            jContentPane.setLayout(new BorderLayout());
            jContentPane.add(getPopupjTextPane(), BorderLayout.CENTER);
        }
        return jContentPane;
    }

    /**
     * This method initializes popupjTextPane
     * 
     * @return javax.swing.JTextPane
     */
    private JTextPane getPopupjTextPane()
    {
        if (popupjTextPane == null)
        {
            this.popupjTextPane = new JTextPane();
            this.popupjTextPane.setEditable(false);
            this.popupjTextPane.setLayout(new FlowLayout(FlowLayout.CENTER));
            // This is a near-black background, with red text at size 16, centered.
            Color colorBack = new Color(1, 1, 1);
            Color colorFront = new Color(254, 0, 0);
            this.popupjTextPane.setBackground(colorBack);
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            StyleConstants.setForeground(attrs, colorFront);
            StyleConstants.setBackground(attrs, colorBack);
            StyleConstants.setFontSize(attrs, 16);
            StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER);
            popupjTextPane.setParagraphAttributes(attrs, false);
        }
        return popupjTextPane;
    }

    @Override
    public void setMessageId(String messageId, String optionalText)
    {
        // For example, id "S001" looks up key "com.briberia.executive.alert.message.S001".
        String messageUri = "com.briberia.executive.alert.message." + messageId;
        String localized;

        // getString throws when the key is missing, so the fallback shows the full key, e.g.
        // "Error code com.briberia.executive.alert.message.X9" for id "X9".
        try
        {
            localized = i18n.getString(messageUri);
        }
        catch (Exception e)
        {
            localized = "Error code " + messageUri;
        }

        // Only null skips the suffix; an empty string still adds one space, so id "S001" with ""
        // gives the message plus a trailing blank.
        if (optionalText != null)
        {
            localized += " " + optionalText;
        }

        setLocalizedMessage(localized);
    }

    @Override
    public void setMessageId(String messageId)
    {
        setMessageId(messageId, null);
    }

    @Override
    public void addMessageId(String messageId)
    {
        addMessageId(messageId, null);
    }

    /**
     * Does the same lookup as setMessageId, but puts the text below what is shown and also logs it
     * as a warning.
     */
    @Override
    public void addMessageId(String messageId, String optionalText)
    {
        String messageUri = "com.briberia.executive.alert.message." + messageId;
        String localized;

        try
        {
            localized = i18n.getString(messageUri);
        }
        catch (Exception e)
        {
            localized = "Error code " + messageUri;
        }

        if (optionalText != null)
        {
            localized += " " + optionalText;
        }

        addLocalizedMessage(localized);
        logger.warn(localized);
    }

    /**
     * Replaces all shown text, so earlier appended messages are discarded.
     */
    private void setLocalizedMessage(String localizedMessage)
    {
        shownText = localizedMessage;
        popupjTextPane.setText(shownText);
        popupjTextPane.setVisible(true);
    }

    private void addLocalizedMessage(String localizedMessage)
    {
        // Messages are separated by a blank line: showing "A" and then appending "B" gives
        // "A\n\nB".
        shownText += "\n\n" + localizedMessage;
        popupjTextPane.setText(shownText);
        popupjTextPane.setVisible(true);
    }

    /**
     * Unregisters first so the name is released, then hides and disposes the frame and ends the
     * whole JVM with status 0; unregister errors are printed and shutdown continues.
     */
    public void stopServer()
    {
        try
        {
            unregisterMBean();
        }
        catch (InstanceNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (MBeanRegistrationException e)
        {
            e.printStackTrace();
        }
        setVisible(false);
        dispose();
        System.exit(0);
    }

    public static void main(String[] args)
    {
        if (args.length < 1) // head number is required
        {
            System.out.println("no arguments provided. Usage: cmd headNumber");
            return;
        }

        // Only args[0] is read; a non-numeric value makes parseInt throw NumberFormatException
        // before any window appears.
        int headNumber = Integer.parseInt(args[0]);
        GraphicsDevice gd = DisplayInfoHelper.getGraphicsDevice(headNumber);
        Rectangle headBound = DisplayInfoHelper.getDisplayBounds(headNumber);

        // Falls back to the default screen when no device matches the head number, and to that
        // device's own bounds when no display bounds were found.
        if (gd == null)
        {
            gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
        }

        GraphicsConfiguration conf = gd.getDefaultConfiguration();

        if (headBound == null)
            headBound = conf.getBounds();

        // Building the frame on the chosen configuration places it on that device.
        AlertPopupServer alert = new AlertPopupServer(conf);

        // here .. the Rectangle includes x, y offset
        // of different display
        alert.setBounds(headBound);

        // print dimension of the selected display
        System.out.println("bounds: " + headBound);

        // Closing the window exits the JVM without unregistering the MBean, unlike stopServer.
        alert.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        alert.setVisible(true);

        // Registration happens after setVisible, so the popup is already on screen when it becomes
        // reachable.
        registerMBean(alert, AlertPopupServerMBean.MBEAN_NAME);
    }
}
