package org.syroren.trgazimustafakemalataturk;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * A list row that owns its binding. bind hands the binding the row's item, this holder and the
 * position, then updates the views at once.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    private final ViewDataBinding mBinding;

    public ItemViewHolder(ViewDataBinding binding) {
        super(binding.getRoot());
        mBinding = binding;
    }

    /**
     * Binding variable ids: 29 item, 26 holder, 42 position.
     */
    public void bind(Object item, int position) {
        mBinding.setVariable(29, item);
        mBinding.setVariable(26, this);
        mBinding.setVariable(42, position);
        mBinding.executePendingBindings();
    }
}
