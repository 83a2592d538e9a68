/*
 * Keeps the table of nodes found from beacon packets, keyed by sender address and guarded by
 * locking on that map. Receive threads feed packets through updateNode, which drops beacons from
 * another machine or from another card claiming our slot, adds unknown senders and refreshes known
 * ones. A periodic removeInactiveNodes pass drops nodes whose last beacon is too old, measured
 * against a short history of our own beacon receptions, and emits a keep-alive to each remote
 * node. Observers hear of additions and removals after the lock is released; init sets our slot
 * and adds our own node.
 */
package com.briberia.executive.nodedetector;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class NodeSet implements NodeSetInterface
{
    private static Log log = LogFactory.getLog(NodeSet.class);

    /**
     * Maps each sender InetAddress to its Node; every access synchronizes on this map itself.
     */
    protected Map hosts = new HashMap();

    /**
     * Reused by each removeInactiveNodes call: cleared on entry, filled under the lock, then read
     * again after the lock to notify observers.
     */
    private final LinkedList removalList = new LinkedList();

    private static final int MAX_HISTORY = 3;

    private static final int DEFAULT_KEEP_ALIVE_TIME_PERIOD = 500;

    private static final int DEFAULT_ALLOWED_MISSING_KEEP_ALIVES = 10;

    /**
     * Loop condition for the beacon threads; the multicast subclass sets it before starting them
     * and clears it to stop them.
     */
    public boolean allowedToRun = false;

    /**
     * Copy-on-write, so the notification loops can iterate without a lock while registerObserver
     * adds.
     */
    private List<MasterObserver> observers = new CopyOnWriteArrayList<MasterObserver>();

    private InetAddress localAddress;

    /**
     * Our machine's IPv4 address as a big-endian int, compared with each beacon's frame IP.
     */
    private int machineIP;
    
    private int ourSlotNumber;

    /**
     * Reception times of our own beacons, kept so that each node can calculate the time for removing nodes
     * relative to its own beacon history.
     */
    private long[] localBeaconReceptionTimes = new long[MAX_HISTORY];

    private int currentSampleIndex = 0;

    /**
     * Both indices advance together, so this one always points at the sample written longest ago,
     * the next one to be overwritten.
     */
    private int oldestSampleIndex = 0;

    protected int allowedMissingKeepAlives = DEFAULT_ALLOWED_MISSING_KEEP_ALIVES;

    protected int timePeriod = DEFAULT_KEEP_ALIVE_TIME_PERIOD;

    /**
     * Time of the first init call in ms; zero means init has not run. Debug logging in updateNode
     * stops 300000 ms after it.
     */
    protected long initTime = 0;

    protected int DEFAULT_LOG_BACKOFF_DURATION_MS = 300000;

    public NodeSet(InetAddress localAddress, InetAddress machineInetAddress)
    {
        this.localAddress = localAddress;

        ByteBuffer b = ByteBuffer.allocate(4);

        b.put(machineInetAddress.getAddress());

        machineIP = b.getInt(0);

        // Fills every history slot with the construction time, so getOldest has a real value
        // before any beacon arrives.
        initHistory();

        // Integer.getInteger falls back to the default when the property is absent or not a
        // number; the values are then raised to at least 2 misses and 500 ms. With the defaults a
        // node expires after 10 × 500 = 5000 ms.
        allowedMissingKeepAlives = Integer.getInteger("com.briberia.executive.nodeset.allowedmissingkeepalives",
                                                      DEFAULT_ALLOWED_MISSING_KEEP_ALIVES);

        if (allowedMissingKeepAlives < 2) // lower bound
        {
            allowedMissingKeepAlives = 2;
        }

        timePeriod = Integer.getInteger("com.briberia.executive.nodeset.timeperiod",
                                        DEFAULT_KEEP_ALIVE_TIME_PERIOD);

        if (timePeriod < DEFAULT_KEEP_ALIVE_TIME_PERIOD) // lower bound
        {
            timePeriod = DEFAULT_KEEP_ALIVE_TIME_PERIOD;
        }
    }

    public void init(int masterReferenceId, int slotNumber)
    {
    	// The slot must be set before updateNode below, since updateNode compares incoming slot
    	// numbers with it.
    	ourSlotNumber= slotNumber;
    	log.debug("init1");
        if (initTime==0) { initTime = System.currentTimeMillis(); }
        BeaconPacket localPacket = new BeaconPacket();
        try
        {
            localPacket.initialize(masterReferenceId, slotNumber);
        }
        catch (Exception e)
        {
            log.fatal("cannot initialise node detector",e);
        }
        // Our own node goes in through the same path as remote beacons, so it passes the same
        // frame-IP check.
        updateNode(localAddress, true, localPacket);
    }

    public void init(int masterReferenceId, int slotNumber, InetAddress[] inetAddresses)
    {
    	ourSlotNumber= slotNumber;
    	log.debug("init2");
        if (initTime==0) { initTime = System.currentTimeMillis(); }
        BeaconPacket localPacket = new BeaconPacket();
        try
        {
            localPacket.initialize(masterReferenceId, slotNumber);
        }
        catch (Exception e)
        {
            log.fatal("cannot initialise node detector",e);
        }
        updateNode(localAddress, true, localPacket);
    }

    public void shutdown()
    {
        synchronized (hosts)
        {
            hosts.clear();
        }
    }

    protected void updateNode(InetAddress remoteHost, boolean active, BeaconPacket packet)
    {
        // Only beacons whose frame IP equals our machine's IP are kept.
        if (packet.getFrameIP() != machineIP)    {
            // remote beacon isn't from a card on our machine - ignore
            if (log.isDebugEnabled() && System.currentTimeMillis() < initTime + DEFAULT_LOG_BACKOFF_DURATION_MS) {
                log.debug("ignoring beacon from frame IP: " + packet.getFrameIPString());
            }
            return;
        }

        // check if it is another card with the same slotId
        
        if (! remoteHost.getHostAddress().equals(localAddress.getHostAddress())
        		&& packet.getSlotNumber()==ourSlotNumber)
        {
// Any other host reporting our slot number is dropped here, so it is never added to the map or
// refreshed.
log.warn("Card with same frameID and same slotId detected, will ignore. Remote "+remoteHost.getHostAddress()+" local "+localAddress.getHostAddress());
        return;
        }

        Node newNode = null;

        if (log.isDebugEnabled() && System.currentTimeMillis() < initTime + DEFAULT_LOG_BACKOFF_DURATION_MS) {
            log.debug("updateNode(" + remoteHost.getHostAddress() + ", " + active + ", " + packet);
        }

        synchronized (hosts)
        {
            // An unknown sender becomes a new Node with the packet's frame id, slot, age and
            // master flag; a known one only gets its age and last-seen time refreshed, so later
            // changes to its slot or master flag are not picked up.
            Node node = (Node) hosts.get(remoteHost);

            if (node == null)
            {
            	log.debug("new node detected "+remoteHost.getHostAddress());
            	log.debug("new node detected "+packet.toString());
                node = new Node(remoteHost);
                node.setFrameReferenceId(packet.getFrameReferenceId());
                node.setSlotNumber(packet.getSlotNumber());
                node.setAge(packet.getAge());
                node.setMaster(packet.getMaster());
                log.debug("       node detected and added to list "+remoteHost.getHostAddress()+" "+packet.toString());
                hosts.put(remoteHost, node);
                newNode = node;
            }
            else
            {
                node.setAge(packet.getAge());
                node.updateTime();

                // Our own beacon coming back advances the local history that removeInactiveNodes
                // measures against; if our beacons stop arriving, that reference time stops
                // moving.
                if (node.getInetAddress().equals(localAddress))
                {
                    updateLocalHistory();
                }
            }
        }

        // notify observers outside the lock
        if (newNode != null) {
            // Calling observers after the lock is released keeps other threads' map access from
            // waiting on observer code. Null entries are logged and skipped.
            final Node node = newNode;

            for (final MasterObserver observer : observers) {
                if (observer != null) {
                    if (log.isInfoEnabled()) log.info("updateNode: node added. InetAddress " + node.getInetAddress().getHostAddress() + " slot " + node.getSlotNumber());

                    observer.addNode(node.getInetAddress(), node.getSlotNumber());
                } else {
                    if (log.isInfoEnabled()) log.info("updateNode: no observer for node added. InetAddress " + node.getInetAddress().getHostAddress() + " slot " + node.getSlotNumber());
                }
            }
        }
    }

    private void initHistory()
    {
        for (int i = 0; i < localBeaconReceptionTimes.length; i++)
        {
            updateLocalHistory();
        }
    }

    private void updateLocalHistory()
    {
        synchronized(localBeaconReceptionTimes)
        {
            // Writes the current time at the write index, then advances both indices modulo 3.
            // Example: after writes at slots 0, 1, 2 with times t0, t1, t2, both indices are 0
            // again and getOldest returns t0.
            localBeaconReceptionTimes[currentSampleIndex] = System.currentTimeMillis();
            currentSampleIndex++;

            if (currentSampleIndex >= MAX_HISTORY)
            {
                currentSampleIndex = 0;
            }

            oldestSampleIndex++;

            if (oldestSampleIndex >= MAX_HISTORY)
            {
                oldestSampleIndex = 0;
            }
        }
    }

    private long getOldest()
    {
        long oldest = 0L;

        synchronized(localBeaconReceptionTimes)
        {
            oldest = localBeaconReceptionTimes[oldestSampleIndex];
        }

        return oldest;
    }

    protected void removeInactiveNodes(Transmitter transmitter)
    {
        removalList.clear();

        Iterator it=null;

        synchronized (hosts)
        {
            it = hosts.keySet().iterator();

            while (it.hasNext())
            {
                InetAddress remoteHost = (InetAddress)it.next();

                Node node = (Node)hosts.get(remoteHost);

                // paranoid
                assert(node!=null);

                // Our own node is never removed and gets no keep-alive.
                if (remoteHost.equals(localAddress))
                {
                    continue;
                }

                long lastSeen = node.getLastSeen();

                long oldest = getOldest();

                long now = System.currentTimeMillis();

                // A node expires when its last beacon is older than our oldest sampled beacon
                // minus the allowed gap. Example: with the defaults the gap is 10 × 500 = 5000 ms,
                // so if our oldest sample is 100000, a node last seen at 94999 is removed and one
                // seen at 95000 stays.
                if (lastSeen < (oldest-(allowedMissingKeepAlives*timePeriod)))
                {
                    log.debug("detected obsolete node . " + node.getSlotNumber() + " since last seen: " + (now - lastSeen) + " interval " + timePeriod + " since oldest: " + (now - oldest));

                    removalList.add(node);
                }
                else if ((now - lastSeen) > (allowedMissingKeepAlives * timePeriod))
                {
                    // Elapsed wall-clock time alone is only logged here; it never removes a node.
                    log.debug("old style delay exceeded " + node.getSlotNumber() + " since last seen: " + (now - lastSeen) + " interval " + timePeriod + " since oldest: " + (now - oldest));
                }

                // Every remote node, including one just marked for removal, gets a keep-alive
                // while the lock is still held.
                transmitter.emitKeepAlive(node.getInetAddress());
            }

            // Removal waits until the key iteration ends, since removing during it would make the
            // iterator throw ConcurrentModificationException.
            if (!removalList.isEmpty())
            {
                it = removalList.iterator();

                while (it.hasNext())
                {
                    Node node = (Node)it.next();

                    log.debug("removing node from our list " + node.toString());

                    hosts.remove(node.getInetAddress());

                    if (log.isDebugEnabled()) log.debug("removing node " + node.getInetAddress().toString());
                }
            }
        }

        // notify observers outside the lock
        if (!removalList.isEmpty()) {
            // Each observer gets one removeNode call per node removed in this pass.
            it = removalList.iterator();

            while (it.hasNext())
            {
                Node node = (Node)it.next();

                for (final MasterObserver observer : observers) {
                    if (observer != null) {
                        if (log.isWarnEnabled()) log.warn("node removed. InetAddress " + node.getInetAddress().getHostAddress() + " slot " + node.getSlotNumber());

                        observer.removeNode(node.getInetAddress(), node.getSlotNumber());
                    } else {
                        log.warn("update observer about removed node " + node.toString());
                    }
                }
            }
        }
    }

    public void registerObserver(MasterObserver observer)
    {
        assert(observer!=null);

        log.debug("registerObserver");

        // The contains check keeps one registration per observer, yet the current nodes are
        // replayed on every call.
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }

        // The snapshot is taken after the observer is added, so a node found in between can reach
        // this observer through both updateNode and the replay below.
        Node[] nodes = getNodes();

        // our own node is reported first, the others afterwards
        boolean found = false;
        int i = 0;
        for (; i < nodes.length; i++)
        {
            Node node = nodes[i];

            if (node.getInetAddress().equals(localAddress))
            {
                log.info("registerObserver added node " + node.toString());
                observer.addNode(node.getInetAddress(),node.getSlotNumber());
                found = true;
            }
        }

        // A missing own node is only logged; the other nodes are still reported.
        if (!found)
        {
            log.fatal("WHERE ARE WE !. Our node is absent !");
        }

        for (i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];

            if (!node.getInetAddress().equals(localAddress))
            {
                log.info("registerObserver added node " + node.toString());
                observer.addNode(node.getInetAddress(),node.getSlotNumber());
            }
        }
    }

    public InetAddress getInetAddress(int hardSlotId)
    {
        Node[] nodes = getNodes();

        // Returns the first node with that slot in HashMap order, which is unspecified, or null if
        // none matches.
        for (int i = 0; i < nodes.length; i++)
        {
            Node node = nodes[i];

            if (node.getSlotNumber() == hardSlotId)
            {
                return node.getInetAddress();
            }
        }

        return null;
    }

    /**
     * The nodes known now, copied under the lock that the beacon threads hold.
     */
    private Node[] getNodes()
    {
        synchronized (hosts)
        {
            return (Node[])hosts.values().toArray(new Node[0]);
        }
    }

    public InetAddress[] getInetAddresses()
    {
        synchronized (hosts)
        {
            // A new array, so callers can iterate it without the lock.
            return (InetAddress[])hosts.keySet().toArray(new InetAddress[0]);
        }
    }
}
