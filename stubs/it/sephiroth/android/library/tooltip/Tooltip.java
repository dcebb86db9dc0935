// Stand-in for the target tooltip library (it.sephiroth.android.library.targettooltip), which is not in this build.
// Own code written from this project's calls. make(context, builder).show() shows, after the show
// delay, a PopupWindow with the text in a dark rounded box beside the anchor on the side that the
// Gravity names. It fades in over the fade duration, closes on a touch inside and/or outside as the
// ClosePolicy says (only once the activate delay has passed), and by itself after the ClosePolicy's
// duration (when > 0). The arrow, overlay, style and floating animation are kept but not drawn.
// isShown() tells whether the popup is up.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class Tooltip {
    private Tooltip() {}

    public enum Gravity {
        LEFT, RIGHT, TOP, BOTTOM, CENTER
    }

    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new PopupTooltip(context, builder);
    }

    public static final class ClosePolicy {
        boolean insideClose;
        boolean outsideClose;

        /**
         * The consume argument is ignored in this stub, unlike the tooltip library, where it
         * decides whether the closing touch is consumed; the same holds for outsidePolicy.
         */
        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            return this;
        }
    }

    public static final class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();

        private AnimationBuilder() {}
    }

    public static final class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long showDuration;
        long activateDelay;
        long showDelay;
        CharSequence text = "";
        int styleId;
        int maxWidth;
        boolean arrow;
        boolean overlay;
        long fadeDuration;
        AnimationBuilder floatingAnimation;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long showDuration) {
            this.closePolicy = policy;
            this.showDuration = showDuration;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder fadeDuration(long ms) {
            this.fadeDuration = ms;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.floatingAnimation = animation;
            return this;
        }

        public Builder build() {
            return this;
        }
    }

    private static final class PopupTooltip implements TooltipView {
        private final Context context;
        private final Builder builder;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private PopupWindow popup;
        private long shownAt;

        PopupTooltip(Context context, Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        @Override
        public void show() {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showNow();
                }
            }, Math.max(0L, builder.showDelay));
        }

        @Override
        public void hide() {
            handler.removeCallbacksAndMessages(null);
            if (popup != null) {
                popup.dismiss();
                popup = null;
            }
        }

        @Override
        public boolean isShown() {
            return popup != null && popup.isShowing();
        }

        private boolean active() {
            return SystemClock.uptimeMillis() - shownAt >= builder.activateDelay;
        }

        private void showNow() {
            View anchor = builder.anchor;
            if (popup != null || anchor == null || anchor.getWindowToken() == null) {
                return;
            }
            float density = context.getResources().getDisplayMetrics().density;
            TextView textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            int pad = (int) (12 * density);
            textView.setPadding(pad, pad / 2, pad, pad / 2);
            GradientDrawable box = new GradientDrawable();
            box.setColor(Color.parseColor("#E6333333"));
            box.setCornerRadius(8 * density);
            textView.setBackground(box);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (builder.closePolicy.insideClose && active()) {
                        hide();
                    }
                }
            });

            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        if (builder.closePolicy.outsideClose && active()) {
                            hide();
                        }
                        return true;
                    }
                    return false;
                }
            });

            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();
            int[] at = new int[2];
            anchor.getLocationInWindow(at);
            int x = at[0] + (anchor.getWidth() - w) / 2;
            int y = at[1] + (anchor.getHeight() - h) / 2;
            switch (builder.gravity) {
                case LEFT:
                    x = at[0] - w;
                    break;
                case RIGHT:
                    x = at[0] + anchor.getWidth();
                    break;
                case TOP:
                    y = at[1] - h;
                    break;
                case BOTTOM:
                    y = at[1] + anchor.getHeight();
                    break;
                default:
                    break;
            }
            shownAt = SystemClock.uptimeMillis();
            popup.showAtLocation(anchor, android.view.Gravity.NO_GRAVITY, Math.max(0, x), Math.max(0, y));
            if (builder.fadeDuration > 0) {
                textView.setAlpha(0f);
                textView.animate().alpha(1f).setDuration(builder.fadeDuration).start();
            }
            if (builder.showDuration > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                }, builder.showDuration);
            }
        }
    }
}
