/*
 * Plain record of a server's type, name, address and priority.
 */
package unnamed;

public class ServerEntry {
    public byte type;

    public String name;

    public String address;

    public byte priority;
}
