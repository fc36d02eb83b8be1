/*
 * Shows a PopupWindow holding one to four NumberPicker wheels, lets the user choose a number digit
 * by digit or pick an entry from a list, and hands the result to a callback as a float. configure
 * stores the window, title, start value and clear-button flag, and setDisplayedValues and
 * setListener store optional inputs. show then reads all of these and uses the mode number to
 * choose the layout, split the start value into wheel positions and wire both buttons. The close
 * handler joins the wheel positions back into a number, dismisses the popup and calls the
 * listener. The picker fields are reassigned by show and read later by both click handlers.
 */
package jp.co.norvirel.StarBook_WF.Dialog;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.co.norvirel.StarBook_WF.R;

import unnamed.AppSettings;

/**
 * ポップアップにNumberPickerを載せて表示する
 * <p>
 * 使用手順
 * 1. NumberPickerPopup()   インスタンス生成
 * 2. configure()           ポップアップウインドウ、タイトル文字列、値、クリアボタンの有無を設定
 * 3. setDisplayedValues()  必要に応じてNumberPickerに表示させる値を設定
 * 4. setListener()         値確定時に呼ばれるリスナーを設定
 * 5. show()                ポップアップウインドウ表示
 */
public class NumberPickerPopup {
    /**
     * Supplied anew by each configure call; show replaces its content, size and background, and
     * the close handler dismisses it.
     */
    public PopupWindow popup;
    public AppSettings helper = AppSettings.getInstance();
    /**
     * Looked up from the freshly inflated layout in show, and only as many as the mode's layout
     * has: one for modes 10 and up, two for mode 5, three for modes 0 to 2, and four for modes 3
     * and 4.
     */
    public NumberPicker firstPicker;
    public NumberPicker secondPicker;
    public NumberPicker thirdPicker;
    public NumberPicker fourthPicker;
    public String text;
    public TextView textView;
    public Button closeButton;
    public Button clearButton;
    /**
     * Start value from configure. Modes below 10 split it into digits, modes 10, 11, 13 and 20
     * cast it to a wheel index, and mode 12 looks for it among choices.
     */
    public double value;
    /**
     * When true, title and button text use accentColor over the dark drawables; otherwise the text
     * is white over the _w drawables.
     */
    public boolean nightMode;
    /**
     * Set by show; chooses the layout, the number of wheels, the digit format and how the close
     * button builds its result.
     */
    public int pickerMode;
    public String[] displayedValues;
    public boolean showClear;
    /**
     * Written only in mode 10, from the start value cast to int.
     */
    public int selectedIndex;
    /**
     * Text size in sp for the title and both buttons: 22 when true, otherwise 18.
     */
    public boolean largeText = false;
    public int accentColor = Color.rgb(200, 100, 0);
    /**
     * Labels for the mode 10 wheel; the close button returns the wheel index, not the label.
     */
    public String[] symbols = {
            "\u2606", // 항성
            "\uD83D\uDC51", // 왕관
            "\u2600", // 태양
            "\uD83C\uDF19", // 달
            "\u53EF\u5909", // 가변 (변광성)
            "\uD83C\uDFD4"
    };    // 산
    public double[] factors = {
            1.002737916,
            1.002458692,
            1.0,
            0.9661,
            0,
            0,
    };

    /**
     * Labels for mode 12; show looks for the start value among them, and the close button parses
     * the chosen label back into a number.
     */
    public String[] choices = {"30", "24", "20"};

    public interface OnValueSelectedListener {
        void onValueSelected(float value);
    }

    /**
     * Must be set before the close button is tapped, because the close handler calls it without a
     * null check.
     */
    public OnValueSelectedListener listener;

    /**
     * コンストラクタ
     * <p>
     * インスタンス生成のみ
     */
    public NumberPickerPopup() {
    }

    /**
     * 毎回の情報表示前に、popup用Viewとpopup時のタイトル文字列, クリアボタンの有無を設定しておくこと
     *
     * @param popup      表示用のポップアップウインドウ
     * @param title      タイトル文字列
     * @param intValue   設定する値
     * @param _showClear ポップアップウインドウを閉じる以外に「0」をセットする「CLEAR」ボタンを配置するか
     */
    public void configure(PopupWindow popup, String title, double intValue, boolean _showClear) {
        // Only stores values; nothing is read until show, so configure has to come before every
        // show.
        this.popup = popup;
        this.text = title;
        this.value = intValue;
        this.showClear = _showClear;
    }

    /**
     * 必要ならこれで表示データセットを配列で設定
     *
     * @param _displayedValues
     */
    public void setDisplayedValues(String[] _displayedValues) {
        this.displayedValues = _displayedValues;
    }

    /**
     * 値確定時に呼ばれるリスナーを設定
     *
     * @param listener
     */
    public void setListener(OnValueSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * これを実行することでポップアップを表示する
     *
     * @param mode
     * @param root
     * @param inflater
     * @param resources
     */
    public void show(int mode, final View root, LayoutInflater inflater, Resources resources) {
        // Modes 0 and 1 share one layout, modes 2 to 5 each have their own, and every other mode,
        // including 12, 13 and 20, uses the single-wheel layout.
        this.pickerMode = mode;

        popup.setAnimationStyle(R.style.popup_window_animation_side);
        View layout = null;
        if (pickerMode < 2) {
            layout = inflater.inflate(R.layout.popup_numpicker, null);
        } else if (pickerMode == 2) {
            layout = inflater.inflate(R.layout.popup_numpicker3, null);
        } else if (pickerMode == 3) {
            layout = inflater.inflate(R.layout.popup_numpicker4, null);
        } else if (pickerMode == 4) {
            layout = inflater.inflate(R.layout.popup_numpicker5, null);
        } else if (pickerMode == 5) {
            layout = inflater.inflate(R.layout.popup_numpicker6, null);
        } else if (pickerMode == 10) {
            selectedIndex = (int) this.value;
            layout = inflater.inflate(R.layout.popup_numpicker1, null);
        } else if (pickerMode == 11) {
            layout = inflater.inflate(R.layout.popup_numpicker1, null);
        } else {
            layout = inflater.inflate(R.layout.popup_numpicker1, null);
        }


        float text_size = 18;
        if (largeText) text_size = 22;
        // textViewにテキストをセットする
        int colorCode = Color.WHITE;
        if (this.nightMode) {
            colorCode = accentColor;
        }
        textView = (TextView) layout.findViewById(R.id.text_view);
        textView.setTextColor(colorCode);
        textView.setTextSize(text_size);
        textView.setText(text);

        // 1つ目の領域
        firstPicker = (NumberPicker) layout.findViewById(R.id.numPicker1);
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
        // values change only by scrolling the wheel.
        firstPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // 2つ目の領域
        if (pickerMode < 10) {
            secondPicker = (NumberPicker) layout.findViewById(R.id.numPicker2);
            secondPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        }

        // 3つ目の領域
        if (pickerMode < 5) {
            thirdPicker = (NumberPicker) layout.findViewById(R.id.numPicker3);
            thirdPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Only the four-digit modes 3 and 4 have a fourth wheel; mode 5 never reaches this
            // block because it has just two wheels.
            if (pickerMode == 3 || pickerMode == 4) {
                // 4つ目の領域
                fourthPicker = (NumberPicker) layout.findViewById(R.id.numPicker4);
                fourthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            }
        }

        // 数値文字列
        String numeric = "";
        // Zero-padded text whose characters set the wheels. For example, mode 2 turns 7 into
        // "007", mode 3 turns 42 into "0042", and mode 5 turns 3 into "03". Modes 0 and 1 keep one
        // decimal, so 5.0 becomes "05.0" and 12.34 is rounded to "12.3".
        if (pickerMode < 10) {
            if (pickerMode == 2) {
                numeric = String.format("%03d", (int) this.value);
            } else if (pickerMode == 3 || pickerMode == 4) {
                numeric = String.format("%04d", (int) this.value);
            } else if (pickerMode == 5) {
                numeric = String.format("%02d", (int) this.value);
            } else {
                numeric = String.format("%04.1f", this.value);
            }
        }

        // 配列表示
        if (pickerMode == 10) {
            // The wheel range follows the label count: six symbols give indices 0 to 5.
            int N = symbols.length;
            firstPicker.setMaxValue(N - 1);
            firstPicker.setMinValue(0);
            firstPicker.setDisplayedValues(symbols);
            firstPicker.setValue(selectedIndex);
            // With wrapping off, the wheel stops at its first and last entries instead of cycling
            // around.
            firstPicker.setWrapSelectorWheel(false);
        } else if (pickerMode == 11) {
            String[] array = {"N", "S"};
            firstPicker.setMaxValue(1);
            firstPicker.setMinValue(0);
            firstPicker.setDisplayedValues(array);
            firstPicker.setValue((int) this.value);
            firstPicker.setWrapSelectorWheel(false);
        } else if (pickerMode == 12) {
            int N = 3; // 항목 개수
            firstPicker.setMaxValue(N - 1);
            firstPicker.setMinValue(0);
            firstPicker.setDisplayedValues(choices);

            // If the start value matches no choice, index 0 ("30") stays selected; a start value
            // of 24 selects index 1.
            int idx = 0;
            for (int i = 0; i < choices.length; i++) {
                if (Integer.parseInt(choices[i]) == this.value) {
                    idx = i;
                    break;
                }
            }
            firstPicker.setValue(idx);
            firstPicker.setWrapSelectorWheel(false);
        } else if (pickerMode == 13) {
            // 범위 설정
            String[] array = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
            // The wheel offers 0 to 9, and the starting value is clamped to that range.
            firstPicker.setMaxValue(9);
            firstPicker.setMinValue(0);
            firstPicker.setDisplayedValues(array);

            // 1. int 값 가져오기
            int value = (int) this.value;

            if (value < 0) value = 0;

            // 2. Picker에 맞는 범위(0~9)로 자르기
            if (value > 9) value = 9;

            // 3. 값 설정
            firstPicker.setValue(value);
            firstPicker.setWrapSelectorWheel(false);
        } else if (pickerMode == 20) {
            // setDisplayedValues must be called before show in this mode. The wheel spans the
            // array's indices and the start value is used as an index.
            firstPicker.setMaxValue(displayedValues.length - 1);
            firstPicker.setMinValue(0);
            firstPicker.setDisplayedValues(displayedValues);
            firstPicker.setValue((int) this.value);
            firstPicker.setWrapSelectorWheel(false);
        } else if (pickerMode == 5) {
            firstPicker.setMaxValue(9);
            firstPicker.setMinValue(0);
            // Prefixing "0x" and calling Integer.decode reads one digit character; for the
            // characters 0 to 9 this gives the same value as the decimal digit.
            firstPicker.setValue(Integer.decode("0x" + numeric.substring(0, 1)));
            secondPicker.setMaxValue(9);
            secondPicker.setMinValue(0);
            secondPicker.setValue(Integer.decode("0x" + numeric.substring(1, 2)));
        } else {
            // Serves modes 0 to 4. Mode 4 limits the first wheel to 0–2 and the third to 0–5,
            // while every other wheel allows 0–9.
            firstPicker.setMaxValue(pickerMode == 4 ? 2 : 9);
            firstPicker.setMinValue(0);
            firstPicker.setValue(Integer.decode("0x" + numeric.substring(0, 1)));
            secondPicker.setMaxValue(9);
            secondPicker.setMinValue(0);
            secondPicker.setValue(Integer.decode("0x" + numeric.substring(1, 2)));
            thirdPicker.setMaxValue(pickerMode == 4 ? 5 : 9);
            thirdPicker.setMinValue(0);
            // 小数形式（pickerMode <= 1）は小数点の次の桁を使う
            thirdPicker.setValue(Integer.decode("0x" + numeric.substring(pickerMode <= 1 ? 3 : 2, pickerMode <= 1 ? 4 : 3)));
            if (pickerMode == 3 || pickerMode == 4) {
                fourthPicker.setMaxValue(9);
                fourthPicker.setMinValue(0);
                fourthPicker.setValue(Integer.decode("0x" + numeric.substring(3, 4)));
            }
        }

        // Mode 0 hides the tens wheel but keeps its space, since INVISIBLE differs from GONE. The
        // wheel's value still enters the result.
        if (pickerMode == 0) {
            firstPicker.setVisibility(View.INVISIBLE);
        }

        // The same drawable object is set as the background of both buttons.
        Drawable drawable = resources.getDrawable(
                this.nightMode ? R.drawable.rectangle_selector : R.drawable.rectangle_w_selector);

        // 値クリアボタン
        clearButton = (Button) layout.findViewById(R.id.clear_button);
        clearButton.setBackground(drawable);
        clearButton.setTextSize(text_size);
        clearButton.setTextColor(colorCode);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing only resets the wheels. Nothing is returned until the close button is
                // tapped. Mode 5 has no third wheel, and the list modes (10 and above) one wheel.
                firstPicker.setValue(0);
                if (pickerMode < 10) secondPicker.setValue(0);
                if (pickerMode < 5) {
                    thirdPicker.setValue(0);
                    if (pickerMode == 3 || pickerMode == 4) {
                        fourthPicker.setValue(0);
                    }
                }
            }
        });
        // INVISIBLE keeps the button's space in the layout, so the close button does not move.
        if (!showClear) {
            clearButton.setVisibility(View.INVISIBLE);
        }

        // 閉じるボタン
        closeButton = (Button) layout.findViewById(R.id.close_button);
        closeButton.setBackground(drawable);
        closeButton.setTextSize(text_size);
        final int finalColorCode = colorCode;
        closeButton.setTextColor(finalColorCode);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap that arrives after the popup has already closed returns without calling
                // the listener.
                if (!popup.isShowing()) {
                    return;
                }

                float roundedFloat = 0.0f;
                // Modes below 10 rebuild a number from the wheel digits. Modes 0 and 1 join them
                // as "d1d2.d3", so wheels 1, 2, 3 give 12.3. Modes 2 to 5 join the digits as an
                // integer string, so 0, 4, 2 give "042", which parses to 42.0.
                if (pickerMode < 10) {
                    String[] pickers = new String[4];

                    pickers[0] = String.valueOf(firstPicker.getValue());   // 첫 번째 Picker
                    pickers[1] = String.valueOf(secondPicker.getValue());   // 두 번째 Picker
                    // Mode 5 has no third wheel; pickers[2] stays null there and its format uses
                    // only the first two entries.
                    if (pickerMode != 5) {
                        pickers[2] = String.valueOf(thirdPicker.getValue());   // 세 번째 Picker
                    }
                    if (pickerMode == 3 || pickerMode == 4) {
                        pickers[3] = String.valueOf(fourthPicker.getValue()); // 네 번째 Picker (3/4 때만)
                    }

                    String result = "";

                    if (pickerMode == 2) {
                        result = String.format("%s%s%s", pickers[0], pickers[1], pickers[2]);
                    } else if (pickerMode == 3) {
                        result = String.format("%s%s%s%s", pickers[0], pickers[1], pickers[2], pickers[3]);
                    } else if (pickerMode == 4) {
                        result = String.format("%s%s%s%s", pickers[0], pickers[1], pickers[2], pickers[3]);
                    } else if (pickerMode == 5) {
                        result = String.format("%s%s", pickers[0], pickers[1]);
                    } else {
                        result = String.format("%s%s.%s", pickers[0], pickers[1], pickers[2]);
                    }

                    roundedFloat = Float.parseFloat(result);
                } else if (pickerMode == 12) {
                    // 選択肢の文字列を数値に変換
                    int value = firstPicker.getValue();
                    // Mode 12 returns the number shown on the chosen label, so index 2 returns 20.
                    roundedFloat = Integer.parseInt(choices[value]);
                } else {
                    // その他選択肢の場合
                    int value = firstPicker.getValue();
                    // Modes 10, 11, 13, 20 and any other mode of 10 or more return the wheel index
                    // itself; for example, "S" in mode 11 returns 1.
                    roundedFloat = (float) value;

                }

                popup.dismiss();

                // コールバック
                listener.onValueSelected(roundedFloat);
            }
        });

        popup.setContentView(layout);

        Drawable popupBackground = resources.getDrawable(this.nightMode ? R.drawable.popup_background : R.drawable.popup_background_w);
        popup.setBackgroundDrawable(popupBackground);
        // With a background set, a touch outside the popup dismisses it; that path never reaches
        // the listener, because only the close button calls it.
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        // dp(DP) 값을 픽셀 값으로 변환
        float widthInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources.getDisplayMetrics());

        // int로 캐스팅하지 않으면 setWidth()에서 컴파일 오류 발생
        popup.setWindowLayoutMode((int) widthInPixels, ViewGroup.LayoutParams.WRAP_CONTENT);
        // widthInPixels is 300 dp scaled by display density, so density 2.0 gives 600 px; the int
        // cast drops any fraction.
        popup.setWidth((int) widthInPixels);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        // Show popup
        popup.showAtLocation(root, Gravity.CENTER, 0, 0);
    }
}
