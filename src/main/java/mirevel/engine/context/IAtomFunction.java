/*
 * Builds, from a do tag's parameters, a Callable whose integer return code is 0 on success.
 */
package mirevel.engine.context;

import java.util.List;
import java.util.concurrent.Callable;

import mirevel.engine.tags.action.Para;

/**
 * 原子函数:按do的参数生成一个可执行的实例,返回码0为成功
 */
public interface IAtomFunction {
    Callable<Integer> get(List<Para> paras);
}
