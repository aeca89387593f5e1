/*
 * Factory for item children: Pack creates PackItem and Unpack creates UnpackItem, each bound to
 * its container.
 */
package mirevel.engine.tags;

/**
 * 可创建item子元素的容器(unpack/pack)
 */
public interface ItemContainer {
	Object createItem();
}
