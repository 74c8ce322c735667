// Stand-in for the Bukkit API (org.bukkit.event.Event): base of the events passed to listeners.
package org.bukkit.event;

public abstract class Event {
}
