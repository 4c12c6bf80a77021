/*
 * Shows one trainer's banner, round portrait, name and HTML description, taken from a Trainer in
 * the arguments bundle. The fragment must be created through newInstance, because onCreate reads
 * the "Trainer" argument and onCreateView uses it without a check.
 */
package com.norberel.soulspaceyoga.Fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norberel.soulspaceyoga.Constants.Constants;
import com.norberel.soulspaceyoga.Model.Trainer;
import com.norberel.soulspaceyoga.R;
import com.norberel.soulspaceyoga.Transformation.CircleTransform;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.wang.avi.AVLoadingIndicatorView;

public class TrainerProfileFragment extends Fragment {

  public static TrainerProfileFragment newInstance(Trainer trainer) {
    Bundle args = new Bundle();
    args.putSerializable("Trainer", trainer);

    TrainerProfileFragment fragment = new TrainerProfileFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    trainer = (Trainer) getArguments().getSerializable("Trainer");
  }

  Trainer trainer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_trainer_profile, container, false);

    final AVLoadingIndicatorView loadingIndicator = view.findViewById(R.id.loadingIndicator);
    loadingIndicator.smoothToShow();

    ImageView bgTrainer = view.findViewById(R.id.bgTrainer);
    // The same photo URL also fills a banner, resized to the screen width by 160dp and
    // centre-cropped.
    Picasso.get()
      .load(trainer.photoUrl)
      .resize(Constants.deviceScreenWidth(), Constants.dpToPx(getContext(),160))
      .centerCrop()
      .into(bgTrainer);

    ImageView tvTrainerPicture = view.findViewById(R.id.tvTrainerPicture);
    // The portrait is cropped to 200 by 200 pixels and made round. Only a successful portrait load
    // hides the loading indicator; the banner load does not affect it.
    Picasso.get()
      .load(trainer.photoUrl)
      .resize(200, 200)
      .centerCrop()
      .transform(new CircleTransform())
      .into(tvTrainerPicture, new Callback() {
        @Override
        public void onSuccess() {
          loadingIndicator.smoothToHide();
        }

        @Override
        public void onError(Exception e) {

        }
      });

    TextView tvTrainerName = view.findViewById(R.id.tvTrainerName);
    tvTrainerName.setText(trainer.name);

    TextView tvExperience = view.findViewById(R.id.tvExperience);
    // "\r\n\t" is removed before "\r\n", so "a\r\n\tb" becomes "ab", whereas the other order would
    // leave the tab behind. The remaining text is parsed as HTML, so its tags set the layout.
    tvExperience.setText(Html.fromHtml(trainer.description.replace("\r\n\t","").replace("\r\n","")));

    return view;
  }

}
