package com.briberia.executive.nodedetector;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Beacon is used to keep track of valid servers on the network
 * 
 * The beacon datagram carries server information such as the
 * frame reference, frame IP address and slot number of the sender.
 * 
 *      MIN_PDU_LENGTH  = 20      
 *       
 *      Equivalent data structure of the buffer
 *
 * struct BeaconPacket {
 *        UINT8  protocolId;          // offset 0
 *        UINT32 protocolSignature;   // offset 1
 *        UINT8  unused;              // offset 5
 *        UINT32 frameReferenceId;    // offset 6
 *        UINT32 frameIPAddress;      // offset 10
 *        UINT8  master;              // offset 14
 *        UINT8  slotNum;             // offset 15
 *        UINT32 age;                 // offset 16
 * };     
 * 
 */
public class BeaconPacket
{
    /**
     * Fixed 20-byte layout: the last field, age, starts at 16 and ends at byte 20.
     */
    private static final int MAX_PDU_LENGTH = 20;
    private static final int MIN_PDU_LENGTH = 20;
    private static final int FRAME_REFERENCE_OFFSET = 6;
    private static final int FRAME_IP_OFFSET = 10;
    private static final int MASTER_OFFSET = 14;
    private static final int SLOT_NUMBER_OFFSET = 15;
    private static final int AGE_OFFSET = 16;
    private static final byte PROTOCOL_ID = 0x02;
    private static final int PROTOCOL_ID_OFFSET = 0;
    /**
     * Four byte values packed most significant first, checked as a single int at offset 1.
     */
    private static final int PROTOCOL_SIGNATURE = 77 << 24 | 116 << 16 | 83 << 8 | 98 << 0;
    private static final int PROTOCOL_SIGNATURE_OFFSET = 1;

    /**
     * ByteBuffer is big-endian by default, so multi-byte fields are in network byte order.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(MAX_PDU_LENGTH);
    private DatagramPacket datagramPacket = null;

    public BeaconPacket(InetAddress sendAddress, int port)
    {
        // The packet wraps the buffer's own array, so received bytes are read through buffer, and
        // puts change what is sent without rebuilding the packet.
        datagramPacket = new DatagramPacket(buffer.array(), buffer.capacity(), sendAddress, port);
    }

    public BeaconPacket(int port)
    {
        // No destination is set here; an address is needed before sending.
        datagramPacket = new DatagramPacket(buffer.array(), buffer.capacity(), null, port);
    }

    /**
     * Used for receiving
     */
    public BeaconPacket()
    {
        datagramPacket = new DatagramPacket(buffer.array(), buffer.capacity());
    }

    /**
     * Initializes the {@link BeaconPacket}
     * @param frameReferenceId
     * @param slotNumber
     * @throws Exception
     */
    public void initialize(int frameReferenceId, int slotNumber) throws Exception
    {
        String hostAddress = System.getProperty("com.briberia.executive.machine.inetaddress");
        // The address must be IPv4. A 16-byte IPv6 address overflows the buffer at the put below,
        // and the assert only runs with assertions enabled.
        InetAddress ia = InetAddress.getByName(hostAddress);
        byte[] b = ia.getAddress();
        assert b.length == 4;
        buffer.put(PROTOCOL_ID_OFFSET, PROTOCOL_ID);
        buffer.putInt(PROTOCOL_SIGNATURE_OFFSET, PROTOCOL_SIGNATURE);
        buffer.putInt(FRAME_REFERENCE_OFFSET, frameReferenceId);
        buffer.position(FRAME_IP_OFFSET);
        buffer.put(b);
        // Only the low 8 bits are kept. getSlotNumber sign-extends, so only 0 to 127 read back
        // unchanged; for example, 200 reads back as -56.
        buffer.put(SLOT_NUMBER_OFFSET, (byte) slotNumber);
        buffer.putInt(AGE_OFFSET, 1);
        // not master by default
        buffer.position(MASTER_OFFSET);
        buffer.put((byte) 0);
    }

    /**
     * Checks if the PDU length is correct
     * Checks if there is a match of signature and Id
     * @return
     */
    public boolean isValid()
    {
        // getLength is the size of the last received datagram; short ones are rejected before any
        // field is read.
        if (datagramPacket.getLength() < MIN_PDU_LENGTH)
            return false;
        if (buffer.get(PROTOCOL_ID_OFFSET) != PROTOCOL_ID)
            return false;
        if (buffer.getInt(PROTOCOL_SIGNATURE_OFFSET) != PROTOCOL_SIGNATURE)
            return false;
        return true;

    }

    public DatagramPacket getDatagram()
    {
        return datagramPacket;
    }
    
    /**
     * Gets the framereferenceId from the {@link BeaconPacket}
     * @return
     */
    public int getFrameReferenceId()
    {
        return buffer.getInt(FRAME_REFERENCE_OFFSET);
    }

    /**
     * Gets the Frame IP address
     * @return
     */
    public int getFrameIP()
    {
        return buffer.getInt(FRAME_IP_OFFSET);
    }

    public String getFrameIPString()
    {
        int ip = buffer.getInt(FRAME_IP_OFFSET);
        return "" + ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }

    /**
     * Slot number will be physical slot number
     * @return
     */
    public int getSlotNumber()
    {
        return buffer.get(SLOT_NUMBER_OFFSET);

    }

    public int getAge()
    {
        return buffer.getInt(AGE_OFFSET);
    }

    public void setAge(int age)
    {
        buffer.putInt(AGE_OFFSET, age);
    }

    public boolean getMaster()
    {
        return buffer.get(MASTER_OFFSET) != 0;
    }

    public void setMaster(boolean master)
    {
        buffer.position(MASTER_OFFSET);
        buffer.put(master ? (byte) 1 : (byte) 0);
    }

    public void incrementAge()
    {
        // Wraps from Integer.MAX_VALUE to Integer.MIN_VALUE.
        setAge(getAge() + 1);
    }

    @Override
    public String toString()
    {
        return 
                "Slot=" + getSlotNumber() +
                ", Master=" + getMaster() +
                ", FrameIP=" + getFrameIPString() +
                ", FrameReference=" + getFrameReferenceId() +
                ", Age=" + getAge() +
                ", IsValid=" + isValid();
    }
}
