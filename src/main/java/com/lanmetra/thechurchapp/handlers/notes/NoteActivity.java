package com.lanmetra.thechurchapp.handlers.notes;

import com.lanmetra.thechurchapp.FragmentHostActivity;

/**
 * Hosts a single note: the FragmentHostActivity takes the NoteHandler from the intent parcel and
 * shows its NoteFragment, which relies on this being a FragmentHostActivity.
 */
public class NoteActivity extends FragmentHostActivity {
}
