"""Tests of the SpillOT Python backend: the cleaning rules and the runner."""
import json
import os
import re
import subprocess
import sys
import tempfile
import unittest

import numpy as np
import tifffile

HERE = os.path.dirname(os.path.abspath(__file__))
BACKEND = os.path.join(HERE, "..", "..", "main", "resources", "wellatec", "ext", "spillot")
sys.path.insert(0, BACKEND)
sys.dont_write_bytecode = True
import SpillOT  # noqa: E402

N, BG, NOISE = 96, 100.0, 5.0


def blobs(centers, amp, sigma=3.0):
    y, x = np.mgrid[:N, :N]
    return sum(amp * np.exp(-((y - cy) ** 2 + (x - cx) ** 2) / (2 * sigma ** 2)) for cy, cx in centers)


def noisy(rng, signal):
    return BG + signal + rng.normal(0, NOISE, (N, N))


SRC = blobs([(20, 20), (25, 60), (70, 45), (75, 80)], 1000.0)
OWN = blobs([(55, 12), (48, 88), (85, 15)], 600.0)


class CleaningRules(unittest.TestCase):
    def setUp(self):
        self.rng = np.random.default_rng(7)
        self.source = noisy(self.rng, SRC)

    def test_pure_spillover_is_removed(self):
        target = noisy(self.rng, 0.5 * SRC)
        cleaned = SpillOT.clean_target(target, [self.source], 24)
        r = np.corrcoef(cleaned.ravel(), self.source.ravel())[0, 1]
        self.assertLess(abs(r), 0.2)
        spot = SRC > 100
        self.assertLess(abs((cleaned - BG)[spot].mean()), 0.05 * (0.5 * SRC[spot]).mean())

    def test_own_structure_is_kept_while_spillover_goes(self):
        target = noisy(self.rng, OWN + 0.5 * SRC)
        cleaned = SpillOT.clean_target(target, [self.source], 24)
        own, spot = OWN > 60, SRC > 100
        self.assertGreater((cleaned - BG)[own].sum() / OWN[own].sum(), 0.8)
        left = (cleaned - BG - OWN)[spot].sum() / (0.5 * SRC[spot]).sum()
        self.assertLess(left, 0.2)

    def test_source_with_other_structure_removes_nothing(self):
        bands = np.repeat(500.0 * (np.sin(2 * np.pi * np.arange(N) / 24) > 0)[:, None], N, axis=1)
        stripes = noisy(self.rng, bands.T)
        # Blobs elsewhere, a stripe pattern, and bands under the source's blobs.
        for own, source in ((OWN, self.source), (OWN, stripes), (bands, self.source)):
            target = noisy(self.rng, own)
            removed = target - SpillOT.clean_target(target, [source], 24)
            self.assertLess(removed.max(), 0.05 * own.max())
            self.assertLess(np.abs(removed).sum(), 0.05 * own.sum())


class Runner(unittest.TestCase):
    def run_backend(self, root, budget_mb):
        out = os.path.join(root, f"out{budget_mb}")
        work = os.path.join(out, ".spillot-work-t")
        os.makedirs(work)
        raw, csv = os.path.join(work, "input.raw"), os.path.join(work, "channels.csv")
        self.stack.tofile(raw)
        with open(csv, "w") as fh:
            fh.write(",A,B,C\nA,0,1,0\nB,0,0,0\nC,1,0,0")
        manifest = {"input_raw": raw, "shape": list(self.stack.shape), "dtype": "<u2",
                    "output_dir": out, "base_name": "img", "csv_path": csv, "scratch_dir": work,
                    "cancel_path": os.path.join(work, "cancel.requested"),
                    "channel_names": ["A", "B", "C"], "channel_colors": [0xFF0000, 0x00FF00, 0x0000FF],
                    "pixel_size_um": [0.5, 0.5], "origin_xy": [3, 4], "patch_size": 12, "workers": 2,
                    "ignore_overexposed": True, "memory_budget_mb": budget_mb}
        path = os.path.join(work, "manifest.json")
        with open(path, "w") as fh:
            json.dump(manifest, fh)
        env = dict(os.environ, PYTHONDONTWRITEBYTECODE="1", PYTHONUNBUFFERED="1", OMP_NUM_THREADS="1")
        proc = subprocess.run([sys.executable, os.path.join(BACKEND, "SpillOTMemory.py"), "--manifest", path],
                              capture_output=True, text=True, env=env, timeout=60)
        self.assertEqual(proc.returncode, 0, proc.stdout + proc.stderr)
        self.assertFalse(os.path.exists(os.path.join(work, "publication.json")))
        lines = proc.stdout.splitlines()
        last = json.loads([ln for ln in lines if ln.startswith("SPILLOT_PROGRESS\t")][-1].split("\t", 1)[1])
        self.assertEqual((last["phase"], last["fraction"]), ("complete", 1.0))
        strips = int(re.search(r"(\d+) strip(?:\(s\))? of", [ln for ln in lines if ln.startswith("Plan:")][0])[1])
        return out, strips

    def test_results_do_not_depend_on_strips_and_other_channels_are_unchanged(self):
        rng = np.random.default_rng(3)
        a = noisy(rng, OWN + 0.4 * SRC)
        b = noisy(rng, SRC)
        b[18:23, 18:23] = 65535  # saturated, inpainted before matching
        self.stack = np.clip(np.rint(np.stack([a, b, noisy(rng, OWN)])), 0, 65535).astype("<u2")
        with tempfile.TemporaryDirectory() as root:
            (small, many), (large, one) = self.run_backend(root, 1), self.run_backend(root, 4096)
            self.assertGreater(many, 1)
            self.assertEqual(one, 1)
            full = tifffile.imread(os.path.join(small, "img_SpillOT.tif"))
            np.testing.assert_array_equal(full, tifffile.imread(os.path.join(large, "img_SpillOT.tif")))
            np.testing.assert_array_equal(tifffile.imread(os.path.join(small, "img.tif")), self.stack)
            np.testing.assert_array_equal(full[1], self.stack[1])
            self.assertFalse(np.array_equal(full[0], self.stack[0]))
            np.testing.assert_array_equal(full[2], tifffile.imread(os.path.join(small, "img_Channel_3_SpillOT.tif")))
            with tifffile.TiffFile(os.path.join(small, "img_SpillOT.tif")) as tif:
                self.assertEqual(tif.imagej_metadata["Labels"], ["A", "B", "C"])
                self.assertEqual(tif.imagej_metadata["channels"], 3)


if __name__ == "__main__":
    unittest.main()
