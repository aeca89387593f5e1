/*
 * Finds transactions across several reloadable containers keyed by file and runs them in a fresh
 * context. serviceRunner returns a Runnable that enters the app context and opens Attr, Var and
 * Exp scopes. It stores the code as attribute "code" and passes this container to the filter. run
 * then reads that code back, takes the first container that knows it and runs that transaction.
 * Context.exit sits in finally, so the context is left even when the transaction throws.
 */
package mirevel.engine.tpel;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;

import java.util.Map;

import mirevel.RunnableFilter;
import mirevel.app.ITransContainer;
import mirevel.context.Context;
import mirevel.core.DynObject;
import mirevel.engine.context.Attr;
import mirevel.engine.context.Log;
import mirevel.engine.context.Var;
import mirevel.expr.Exp;
import mirevel.util.ReloadableSupplier;

public class TdTransContainer implements ITransContainer, Runnable {
	private final Map<String, ReloadableSupplier<? extends ITransContainer>> ctls = Maps
			.newConcurrentMap();
	private final DynObject app;

	public TdTransContainer(DynObject app) {
		this.app = app;
	}

	public void addSupplier(String file,
			ReloadableSupplier<? extends ITransContainer> s) {
		ctls.put(file, s);
	}

	public boolean contains(String file) {
		return ctls.containsKey(file);
	}

	public void remove(String file) {
		ctls.remove(file);
	}

	public void reload(String file) {
		ReloadableSupplier<? extends ITransContainer> s = ctls.get(file);
		// An unknown file and an unchanged file are both only logged, not reported as errors.
		if (s == null || !s.checkReload()) {
			Log.info("文件%s未修改！", file);
			return;
		}
		s.reload();
		Log.info("%s重新装载成功！", file);
	}

	@Override
	public Runnable getTransaction(String transCod) {
		// The map's iteration order is unspecified, so when two files define the same code either
		// may be returned.
		for (Supplier<? extends ITransContainer> ctl : ctls.values()) {
			Runnable tran = ctl.get().getTransaction(transCod);
			if (tran != null) {
				return tran;
			}

		}
		return null;
	}

	public Runnable serviceRunner(final String transCod,
			final RunnableFilter filter) {
		return new Runnable() {

			@Override
			public void run() {
				Context.enter(app);
				Attr.BEGIN();
				Attr.setAttribute("code", transCod);
				Var.BEGIN();
				Exp.BEGIN();
				try {
					filter.run(TdTransContainer.this);
				} finally {
					Context.exit();
				}
			}
		};
	}

	@Override
	public void run() {
		String transCod = (String) Attr.getAttribute("code");
		Runnable tran = getTransaction(transCod);
		// A missing code fails here with a NullPointerException carrying the formatted message.
		Preconditions.checkNotNull(tran, "没有找到交易码%s!", transCod);
		tran.run();
	}
}
