package com.briberia.executive.alerts;

import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.xalan.xsltc.cmdline.getopt.GetOpt;

/**
 * Client for {@link AlertPopupServer} communication
 * 
 *
 */
public class PopupClient
{
    private static boolean addMode;

    /**
     * -s ==> setMessageId
     * -a ==> addMessageId
     * -o ==> optionalText e.g. -o "v2 x1"
     * this is the optional text that set,add to setMessageId,addMessageId
     * -k kill the AlertPopup Server
     * remaining arguments are appended to the optional text, examples:
     * -s "S001"
     * -a "S002"
     * -s "S001" "times" "from" "all" "nodes" "S002" "S003"
     * @param args
     */
    public static void main(String[] args)
    {
        addMode = false;
        String messageId = null;
        String optionalText = "";
        // are we asked to kill the server ?
        boolean kill = false;

        // Options followed by ':' take an argument; -k takes none.
        GetOpt opt = new GetOpt(args, "o:a:s:k");
        int optChar = 0;
        do
        {
            try
            {
                optChar = opt.getNextOption();
            } 
            catch (Exception e)
            {
                // an unknown option, or one without its argument, ends the client with status 1
                System.err.println(e.getMessage());
                System.exit(1);
            }
            
            if (optChar == -1 )
                break;

            switch (optChar)
            {
                // The last -s or -a given sets the message id.
                case 's':
                    messageId = opt.getOptionArg();
                    break;
                case 'a':
                    messageId = opt.getOptionArg();
                    // Any -a switches to add mode, even if a later -s supplies the id.
                    addMode = true;
                    break;
                case 'o':
                    optionalText = opt.getOptionArg();
                    break;
                case 'k':
                    // if -k is passed we kill the server
                    kill = true;
                    break;
            }
        } while (true);

        // the virtual(JVM) nodes to connect to
        String[] urls = new String[] { "service:jmx:rmi:///jndi/rmi://localhost:8082/jmxrmi", "service:jmx:rmi:///jndi/rmi://localhost:8083/jmxrmi", };

        // Remaining arguments are joined with spaces after the -o text. For example, -o "v2" x1
        // gives "v2 x1"; without -o it gives " x1".
        StringBuffer optText = new StringBuffer(optionalText);
        String cmdArgs[] = opt.getCmdArgs();
        // GetOpt gives back every argument when none follows the options
        if (cmdArgs.length == args.length && args.length > 0 && args[0].startsWith("-"))
            cmdArgs = new String[0];
        for (int i = 0; i < cmdArgs.length; i++)
        {
            optText.append(" ");
            optText.append(cmdArgs[i]);
        }

        // The same command goes to each listed node in turn.
        for (int i = 0; i < urls.length; i++)
        {
            // connect to the MBeanServer of each virtual(JVM) node
            // and send the messageID
            String url = urls[i];

            try
            {
                JMXServiceURL jmxUrl = new JMXServiceURL(url);
                JMXConnector jmxc = JMXConnectorFactory.connect(jmxUrl, null);
                MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
                ObjectName oname = new ObjectName(AlertPopupServerMBean.MBEAN_NAME);

                AlertPopupServerMBean alertMBeanProxy = MBeanServerInvocationHandler.newProxyInstance(mbsc, oname, AlertPopupServerMBean.class, false);

                // A kill takes precedence over any message id. With neither, the client connects
                // but sends nothing.
                if (kill)
                {
                    try
                    {
                        // Ignored because the server exits while handling this call.
                        alertMBeanProxy.stopServer();
                    } 
                    catch (Exception e) { }
                }
                else if (messageId != null)
                {
                    if (addMode)
                    {
                        alertMBeanProxy.addMessageId(messageId, optText.toString());
                    } 
                    else
                    {
                        alertMBeanProxy.setMessageId(messageId, optText.toString());
                    }
                }
                jmxc.close();
            } 
            catch (Exception e)
            {
                // While sending a message, the first unreachable node ends the client with status
                // 1 and later nodes are skipped. In kill mode the loop goes on to the next node.
                if (!kill)
                    System.exit(1);
            }
        }

        if (kill)
            System.exit(0);
    }
}
