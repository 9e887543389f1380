/*
 * Presents the gesture-lock screen and implements IncomePasswordLockUI for whichever presenter its
 * type argument selects: set, verify or remove. The type must arrive through newInstance; onCreate
 * builds the presenter, and onViewCreated starts it once the layout exists. After that, gesture
 * start and end callbacks from the lock view and taps on the menu buttons are forwarded to it. The
 * presenter in turn calls the UI methods here to set texts, switch the painter, show dialogs and
 * close the host activity.
 */
package com.brivolia.doctor.refactor.income.password;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.wangnan.library.GestureLockView;
import com.wangnan.library.painter.GestureLockPainter;
import com.wangnan.library.painter.Painter;
import com.brivolia.doctor.activity.R;
import com.brivolia.doctor.refactor.core.dialog.ConfirmDialogFragment;
import com.brivolia.doctor.refactor.core.fragment.BaseFragment;
import com.brivolia.doctor.refactor.core.third.glide.GlideApp;
import com.brivolia.doctor.refactor.income.password.setting.IncomePasswordSetPresenter;
import com.brivolia.doctor.refactor.income.password.verify.IncomePasswordCheckPresenter;
import com.brivolia.doctor.refactor.income.password.verify.IncomePasswordRemovePresenter;
import com.brivolia.doctor.refactor.income.password.verify.LockViewGestureMode;
import com.brivolia.doctor.refactor.third.lock.HidedPointer;
import com.brivolia.doctor.refactor.third.lock.SimpleGestureLockListener;

/**
 * 收益账户锁屏，手势密码输入组件
 */

public class IncomePasswordLockFragment extends BaseFragment implements IncomePasswordLockUI {

        /**
         * Distinct codes passed through the fragment arguments to pick the presenter; any other
         * value makes onCreate throw.
         */
        public static final int TYPE_SET_PASSWORD = 4892182;
        public static final int TYPE_VERIFY_PASSWORD = 4892184;
        public static final int TYPE_REMOVE_PASSWORD = 4892183;
        /**
         * Used both as the dialog's own tag and as its fragment-manager tag; IncomeActivity
         * compares against it in its dialog callbacks.
         */
        public static final String RESET_PASSWORD_CONFIRM_DIALOG = "RESET_PASSWORD_CONFIRM_DIALOG";

        private static final String TYPE_KEY = "TYPE_KEY";

        @BindView(R.id.lock_view) GestureLockView lockView;
        @BindView(R.id.account) TextView accountUI;
        @BindView(R.id.tips) TextView tipsUI;
        @BindView(R.id.gesture_path_desc) TextView gesturePathDescUI;
        @BindView(R.id.avatar) ImageView avatarView;
        @BindView(R.id.nav_title) TextView navTitleView;
        @BindView(R.id.remove_and_reset_menu) View removeAndResetMenu;

        private BaseIncomePasswordLockPresenter presenter;
        /**
         * Both painters are created once and swapped on the lock view by setGestureMode;
         * HidedPointer is the one used when the path is hidden.
         */
        private Painter normalPainter = new GestureLockPainter(), hidedPathPainter = new HidedPointer();
        /**
         * Tag for the too-many-errors dialog, matched in IncomeActivity to start the reset or
         * close the screen.
         */
        public static final String WRONG_PASSWORD_PROMPT_DIALOG = "WRONG_PASSWORD_PROMPT_DIALOG";

        public static Fragment newInstance(int type) {
                Fragment fragment = new IncomePasswordLockFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(TYPE_KEY, type);
                fragment.setArguments(bundle);
                return fragment;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // getArguments() is null for a fragment created without arguments, so this
                // fragment must be built through newInstance.
                int type = getArguments().getInt(TYPE_KEY);

                if (type == TYPE_VERIFY_PASSWORD) {
                        presenter = new IncomePasswordCheckPresenter(this, requireActivity());
                } else if (type == TYPE_REMOVE_PASSWORD) {
                        presenter = new IncomePasswordRemovePresenter(this, requireActivity());
                } else if (type == TYPE_SET_PASSWORD) {
                        presenter = new IncomePasswordSetPresenter(this, requireActivity());
                } else
                     throw new IllegalArgumentException();
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
                return inflater.inflate(R.layout.fragment_income_password_verify, container, false);
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
                super.onViewCreated(view, savedInstanceState);
                // The presenter immediately calls the UI setters, so it is started only after the
                // layout has been created.
                presenter.start();
                initViewListener();
        }

        @Override
        public void showDoctorAvatar(String avatarUrl) {
                // Loads the URL as a bitmap, tied to the host activity's lifecycle.
                GlideApp.with(requireActivity()).asBitmap().load(avatarUrl).into(avatarView);
        }

        @Override
        public void setAccount(String account) {
                accountUI.setText(account);
        }

        @Override
        public void updateTips(String info) {
                tipsUI.setText(info);
        }

        @Override
        public void updateTipsAndShowLockError(String info) {
                updateTips(info);
                showLockViewError();
        }

        @Override
        public void setNavTitle(String title) {
                navTitleView.setText(title);
        }

        @Override
        public void setGestureMode(LockViewGestureMode mode) {
                // The label names the opposite action: while the path is shown it offers to hide
                // it, and vice versa.
                lockView.setPainter(mode == LockViewGestureMode.SHOW ? normalPainter : hidedPathPainter);
                gesturePathDescUI.setText(mode == LockViewGestureMode.SHOW ? "隐藏轨迹" : "显示轨迹");
        }

        @Override
        public void showLockViewError() {
                lockView.showErrorStatus(400L);
        }

        private void initViewListener() {
                // Only the start and complete callbacks are overridden; each forwards straight to
                // the presenter, which checks the length and decides the outcome.
                lockView.setGestureLockListener(new SimpleGestureLockListener() {
                        @Override
                        public void onStarted() {
                                presenter.onGestureStart();
                        }

                        @Override
                        public void onCompleteV2(String password) {
                                presenter.onGestureEnd(password);
                        }
                });
        }

        @OnClick(R.id.toback)
        public void onClickFinish() {
                // Closes the whole host activity, not just this fragment.
                getActivity().finish();
        }

        @OnClick(R.id.gesture_path_desc) void onClickShowOrHideGesturePath() {
                presenter.changeGestureMode();
        }
        @OnClick(R.id.remove_income_password) void onClickRemovePassword() {
                presenter.removePassword();
        }
        @OnClick(R.id.reset_password) void onClickResetPassword() {
                presenter.forgetPassword();
        }

        @Override
        public void showForgetPasswordConfirmDialog() {
                final ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
                        RESET_PASSWORD_CONFIRM_DIALOG,
                        "提示",
                        "忘记手势密码，请先通过短信验证后再重新绘制",
                        "短信验证",
                        "取消",
                        false);
                // Shown in the child fragment manager under the same tag it was created with; its
                // OK and cancel clicks are matched by that tag in IncomeActivity's dialog
                // callbacks.
                fragment.show(getChildFragmentManager(), RESET_PASSWORD_CONFIRM_DIALOG);
        }

        @Override
        public void showWrongPasswordPromptDialog() {
                final ConfirmDialogFragment fragment = ConfirmDialogFragment.newInstance(
                        WRONG_PASSWORD_PROMPT_DIALOG,
                        "提示",
                        "您密码错误已经达到最大次数，请先通过短信验证后再重新绘制",
                        "短信验证",
                        "取消",
                        false);
                // Confirming leads to the reset flow and cancelling finishes the activity, as
                // decided in IncomeActivity.
                fragment.show(getChildFragmentManager(), WRONG_PASSWORD_PROMPT_DIALOG);
        }

        @Override
        public void finish() {
                // Lets presenters close the screen through the UI interface, with the same effect
                // as the back control.
                onClickFinish();
        }

        @Override
        public void showResetAndRemoveMenu() {
                removeAndResetMenu.setVisibility(View.VISIBLE);
        }

        @Override
        public void showGestureModeChangeMenu() {
                gesturePathDescUI.setVisibility(View.VISIBLE);
        }

        @Override
        public void clearLockView() {
                lockView.clearView();
        }

        @Override
        public void showLoading(String message) {
                // The message is not used; this delegates to the no-argument loading indicator
                // from BaseFragment.
                showLoading();
        }

        @Override
        public void hideLoading(String message) {
                hideLoading();
        }
}
