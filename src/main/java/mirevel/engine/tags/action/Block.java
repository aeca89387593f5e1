/*
 * Runs its child actions as one step; a runtime exception from a child is logged with the block's
 * desc and rethrown unchanged.
 */
package mirevel.engine.tags.action;

import mirevel.engine.context.Log;
import mirevel.engine.tags.ContainerAction;

/**
 * 块流程
 */
public class Block extends ContainerAction implements Runnable {

    private String desc;

    public String getDesc() {
        return desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    @Override
    public void run() {
        try {
            runChilds();
        } catch (RuntimeException e) {
            Log.error(e, "执行子流程%s出错!", desc);
            throw e;
        }
    }
    @Override
    public String toString() {
        return "Block [" + desc + "]";
    }
}
