/*
 * Holds channels keyed by name and forwards each lifecycle annotation (init, start, stop, destroy)
 * to every registered channel. A channel that throws ends the loop: Guava's Throwables.propagate
 * rethrows unchecked exceptions as they are and wraps checked ones, so the channels after it in
 * iteration order are not reached.
 */
package mirevel.engine.tpel;

import com.google.common.base.Throwables;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.Map;

import mirevel.annotations.Destroy;
import mirevel.annotations.Init;
import mirevel.annotations.Start;
import mirevel.annotations.Stop;
import mirevel.app.IChannel;

public class TdChannelContainer {
	/**
	 * A HashMap has no defined order, so lifecycle calls reach channels in an unspecified order;
	 * getChannels returns this same map.
	 */
	protected final Map<String, IChannel> channels = Maps.newHashMap();

	public IChannel getChannel(String name) {
		return channels.get(name);
	}

	public void addChannel(IChannel c) {
		// A second channel with the same name replaces the first.
		channels.put(c.getName(), c);
	}

	@Start
	public void start() {
		for (Iterator<IChannel> iter = channels.values().iterator(); iter
				.hasNext();) {
			IChannel c = iter.next();
			try {
				c.start();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	@Stop
	public void stop() {
		for (Iterator<IChannel> iter = channels.values().iterator(); iter
				.hasNext();) {
			IChannel c = iter.next();
			try {
				c.stop();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	@Destroy
	public void destroy() {
		for (Iterator<IChannel> iter = channels.values().iterator(); iter
				.hasNext();) {
			IChannel c = iter.next();
			try {
				c.destroy();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}

	}

	@Init
	public void init() {
		for (Iterator<IChannel> iter = channels.values().iterator(); iter
				.hasNext();) {
			IChannel c = iter.next();
			try {
				c.init();
			} catch (Exception e) {
				throw Throwables.propagate(e);
			}
		}
	}

	public Map<String, IChannel> getChannels() {
		return channels;
	}

}
