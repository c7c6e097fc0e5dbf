package fox.core.loading.view;

import android.content.Context;

import fox.ninetales.FXPlatform;
import fox.ninetales.adapter.IAdapterFactory;

public class DefaultCoverFactory implements IAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getAdapter(Object fromObject, Class<T> type) {
		Context context = FXPlatform.getInstance().getContext();
		return (T) new DefaultCover(context);
	}
}
