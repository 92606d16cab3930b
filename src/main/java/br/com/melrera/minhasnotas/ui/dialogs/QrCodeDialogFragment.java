/*
 * Shows a given text as a QR code inside a dialog. newInstance stores the text in the arguments
 * under "_id". onCreate encodes it into a 600×600 matrix, and onCreateDialog, which the framework
 * calls later, turns that matrix into a bitmap through AppUtils and puts it in the dialog's image
 * view.
 */
package br.com.melrera.minhasnotas.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;

import br.com.melrera.minhasnotas.R;
import br.com.melrera.minhasnotas.util.AppUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class QrCodeDialogFragment extends DialogFragment {

    /**
     * The text passed to newInstance, shown as the QR code.
     */
    String qrText;
    /**
     * Both fields are set during creation; qrMatrix is filled in onCreate and read in
     * onCreateDialog.
     */
    ImageView qrImageView;
    BitMatrix qrMatrix;

    public static QrCodeDialogFragment newInstance(String code) {
        QrCodeDialogFragment frag = new QrCodeDialogFragment();
        Bundle args = new Bundle();
        args.putString("_id", code);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Encoding runs only when the text argument exists. On WriterException the stack trace is
        // printed and qrMatrix keeps its previous value.
        if (getArguments() != null && getArguments().getString("_id") != null) {
            qrText = getArguments().getString("_id");

            QRCodeWriter writer = new QRCodeWriter();
            try {
                // The width and height are the requested matrix size in pixels.
                qrMatrix = writer.encode(qrText, BarcodeFormat.QR_CODE,
                        600, 600);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.action_send_disciplina)
                .customView(R.layout.fragment_dialog_qrcode, false)
                .build();

        // The image view comes from the dialog's custom layout, so the dialog must be built before
        // it can be found.
        qrImageView = (ImageView) dialog.getCustomView().findViewById(R.id.qrcode);

        qrImageView.setImageBitmap(AppUtils.matrixToBitmap(qrMatrix));

        return dialog;
    }
}
