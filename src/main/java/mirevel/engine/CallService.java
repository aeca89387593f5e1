/*
 * Runs a named service transaction or channel of an application on that application's executor and
 * waits for it with a timeout. callService and callChannel find the app, which defaults to the
 * current message's app, and its runnable, then work out a timeout. They hand the popped ETF
 * element to callAndWait and push back the element the task produced. callAndWait runs the task
 * under a trimmed copy of the calling context and finishes either with the ETF top when the task
 * ends or earlier through the ResponseCallback that putResponse fires.
 */
package mirevel.engine;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.SettableFuture;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

import mirevel.annotations.Optional;
import mirevel.app.IApp;
import mirevel.app.IChannel;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.StackedDynObject;
import mirevel.engine.context.Etf;
import mirevel.engine.context.Log;
import mirevel.engine.context.Msg;
import mirevel.engine.tpel.TdChannelContainer;
import mirevel.exception.TdTextException;

public class CallService {
	/**
	 * 调用一次service
	 * 
	 * @param app
	 *            应用
	 * @param service
	 *            服务名
	 * @return 处理结果代码,0成功
	 * @throws TimeoutException
	 */
	@Named("callservice")
	public static int callService(@Named("app") @Optional String app,
			@Named("service") String service,
			@Named("TimOut") @Optional String timeOutSeconds) throws TimeoutException {
		if (app == null)
			app = Msg.getAppName();

		IApp iapp = getApp(app);
		Runnable tran = getTransaction(iapp, service);

		// The default is the message's remaining time. A TimOut value in seconds overrides it,
		// e.g. "30" gives 30000 ms. Text that is not a number gives 0 and is rejected just below.
		long timeout = Msg.leftTime();
		if (!StringUtils.isEmpty(timeOutSeconds))
			timeout = NumberUtils.toLong(timeOutSeconds) * 1000;
		if (timeout <= 0) {
			String msg = "交易已经超时！取消执行service : " + service;
			Log.error(msg);
			throw new TimeoutException(msg);
		}
		Log.info("开始执行Service %s, 超时时间 : %d毫秒", service, timeout);
		try {
			// The request element leaves the caller's ETF stack before the call; the result takes
			// its place only when callAndWait returns normally.
			Element node = callAndWait(Etf.pop(), iapp, tran, timeout);
			Etf.push(node);
		} catch (RejectedExecutionException e) {
			Log.error("应用忙！拒绝请求%s!", service);
			throw new RuntimeException("应用忙！拒绝请求" + service);
		} catch (TimeoutException e) {
			Log.error("CallService超时!%s", e.getMessage());
			throw new TdTextException("[%s]CallService超时!", Msg.getMessageId());
		}
		return 0;
	}

	static Element callAndWait(Element element, Executor executor,
			final Runnable task, long timeout) throws TimeoutException {
		// Finished by whichever comes first, the callback or the end of the task; set calls on a
		// future that is already done are ignored.
		final SettableFuture<Element> future = SettableFuture.create();

		final ResponseCallback callback = new ResponseCallback() {
			@Override
			public void response(Element node) {
				future.set(node);
			}
		};

		// Context.flush is called before the copy is taken. The copy then loses its Element,
		// InputStream and OutputStream stacks and its Closeable list is emptied, so the task
		// starts without the caller's elements or streams.
		Context.flush();
		StackedDynObject ctx = (StackedDynObject) Context.createCopy();
		ctx.removeStack(Element.class);
		ctx.removeStack(InputStream.class);
		ctx.removeStack(OutputStream.class);
		List<Closeable> cc = ctx.getListInstance(Closeable.class);
		if (cc != null)
			cc.clear();
		executor.execute(Context.withContext(ctx, new Runnable() {

			@Override
			public void run() {
				try {
					// The callback is pushed into the worker's context so a putresponse step
					// inside the task can answer the waiting caller early.
					Context.pushInstance(ResponseCallback.class, callback);
					Etf.push(element);
					task.run();

					future.set(Etf.peek());
				} catch (Throwable t) {
					future.setException(t);
				}
			}
		}));
		try {
			return future.get(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			throw Throwables.propagate(e);
		} catch (ExecutionException e) {
			throw Throwables.propagate(e.getCause());
		} catch (TimeoutException e) {
			// Cancelling marks the future done, so a later result from the still-running task is
			// ignored.
			future.cancel(true);
			throw e;
		}
	}

	/**
	 * 获取交易，不存在则抛出异常
	 * 
	 * @param iapp
	 * @param service
	 * @return
	 */
	public static Runnable getTransaction(IApp iapp, String service) {
		Runnable tran = iapp.getInstance(ITransContainer.class).getTransaction(
				service);
		if (tran == null) {
			Log.error("没有找到交易[" + service + "]");
			throw new RuntimeException("未找到交易" + service);
		}
		return tran;
	}

	/**
	 * 获取应用,不存在则抛出异常
	 * 
	 * @param app
	 * @return
	 */
	public static IApp getApp(String app) {
		IApp iapp = Context.getInstance(AppEngine.class).getApp(app);

		if (iapp == null) {
			Log.error("没有找到应用[" + app + "]");
			throw new RuntimeException("未找到应用" + app);
		}
		return iapp;
	}

	/** 取出ResponseCallback并回送当前ETF的副本 */
	@Named("putresponse")
	public static int putResponse() {
		// Takes the callback that callAndWait pushed and sends a copy of the current ETF top, so
		// the task may keep changing its own element after answering.
		final ResponseCallback callback = Context
				.popInstance(ResponseCallback.class);
		callback.response(Etf.peek().createCopy());
		return 0;
	}

	/**
	 * 在应用进程调用channel
	 */
	@Named("callchannel")
	public static int callChannel(@Named("app") @Optional String app,
			@Named("channel") String channel, @Named("code") String code,
			@Named("TimOut") @Optional String timeOutSeconds) throws TimeoutException {
		// The code becomes the process id, which Pack falls back to when it has no code of its
		// own.
		Msg.setProcessId(code);
		if (app == null)
			app = Msg.getAppName();

		IApp iapp = getApp(app);
		IChannel ichannel = getChannel(iapp, channel);
		Msg.dump();
		// Channels default to two minutes (120000 ms) rather than the message's remaining time.
		long timeout = 2 * 60 * 1000;
		if (!StringUtils.isEmpty(timeOutSeconds))
			timeout = NumberUtils.toLong(timeOutSeconds) * 1000;
		if (timeout <= 0) {
			String msg = "交易已经超时！取消执行channel : " + channel;
			Log.error(msg);
			throw new TimeoutException(msg);
		}
		Log.info("开始执行channel %s, 超时时间 : %d毫秒", channel, timeout);
		try {
			Element node = callAndWait(Etf.pop(), iapp, ichannel, timeout);
			Etf.push(node);
		} catch (RejectedExecutionException e) {
			Log.error("应用忙！拒绝请求%s!", channel);
			throw new RuntimeException("应用忙！拒绝请求" + channel);
		} catch (TimeoutException e) {
			Log.error("CallChannel超时!%s", e.getMessage());
			throw new TdTextException("[%s]CallChannel超时!", Msg.getMessageId());
		}
		return 0;
	}

	public static IChannel getChannel(IApp iapp, String channel) {
		IChannel ichannel = iapp.getInstance(TdChannelContainer.class).getChannel(channel);
		if (ichannel == null) {
			Log.error("没有找到channel[" + channel + "]");
			throw new RuntimeException("未找到channel" + channel);
		}
		return ichannel;
	}

	public interface ResponseCallback {
		void response(Element node);
	}
}
