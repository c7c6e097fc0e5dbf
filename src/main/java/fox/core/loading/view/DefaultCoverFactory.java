/*
 * Factory that ignores both arguments and returns a new DefaultCover on the platform context each
 * call.
 */
package fox.core.loading.view;

import fox.ninetales.FXPlatform;
import fox.ninetales.adapter.IAdapterFactory;

public class DefaultCoverFactory implements IAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Object fromObject, Class<T> type) {
		return (T) new DefaultCover(FXPlatform.getInstance().getContext());
	}
}
