#!/usr/bin/python3
"""Makes the small ONNX stand-ins that runs and tests use (Debian's python3-onnx; /usr/bin/python3).

- src/main/assets/osnet_x0_25.onnx: STAND-IN for the OSNet x0.25 appearance weights, which cannot be
  had here. Same contract: float input [N,3,256,128], float output [N,512]. It pools the crop's
  colours over an 8x4 grid and mixes the three channels of each cell into 16 by a fixed 1x1
  convolution, so crops of the same coloured figure give the same vector and different colours
  point elsewhere.
- src/test/resources/models/detector.onnx: a YOLO-shaped detector (yolov8 layout [1, 4+2, 400],
  `names` metadata {0: 'person', 1: 'car'}) whose boxes are computed from the image: each of 20x20
  windows of 96 px (stride 32) over the 640 px input scores red for class 0 and green for class 1,
  score = clip(2 * mean(colour - other two) - 1, 0, 1); the box is the window itself.
- detector-unnamed.onnx: the same without `names` metadata; non-square.onnx: input [1,3,64,32].
"""
import os
import numpy as np
import onnx
from onnx import helper, numpy_helper, TensorProto

root = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")


def save(model, path, names=None):
    if names:
        helper.set_model_props(model, {"names": names})
    model.ir_version = 8
    onnx.checker.check_model(model)
    path = os.path.join(root, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    onnx.save(model, path)


def detector(size=640, width=640):
    grid, stride, window = size // 32, 32, 96
    centres = np.arange(grid, dtype=np.float32) * stride + stride / 2
    cy, cx = np.meshgrid(centres, centres, indexing="ij")
    boxes = np.stack([cx.ravel(), cy.ravel(), np.full(grid * grid, window, np.float32), np.full(grid * grid, window, np.float32)])
    mix = np.array([[1, -1, -1], [-1, 1, -1]], np.float32).reshape(2, 3, 1, 1) * 2
    nodes = [
        helper.make_node("AveragePool", ["images"], ["pooled"], kernel_shape=[window, window], strides=[stride, stride], pads=[32, 32, 32, 32]),
        helper.make_node("Conv", ["pooled", "mix", "bias"], ["raw"]),
        helper.make_node("Clip", ["raw", "zero", "one"], ["scores"]),
        helper.make_node("Reshape", ["scores", "score_shape"], ["flat"]),
        helper.make_node("Concat", ["boxes", "flat"], ["output0"], axis=1),
    ]
    init = [
        numpy_helper.from_array(mix, "mix"),
        numpy_helper.from_array(np.array([-1, -1], np.float32), "bias"),
        numpy_helper.from_array(np.array(0, np.float32), "zero"),
        numpy_helper.from_array(np.array(1, np.float32), "one"),
        numpy_helper.from_array(np.array([1, 2, grid * grid], np.int64), "score_shape"),
        numpy_helper.from_array(boxes.reshape(1, 4, grid * grid), "boxes"),
    ]
    graph = helper.make_graph(nodes, "detector",
        [helper.make_tensor_value_info("images", TensorProto.FLOAT, [1, 3, size, width])],
        [helper.make_tensor_value_info("output0", TensorProto.FLOAT, [1, 6, grid * grid])], initializer=init)
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)])


def appearance():
    mix = np.random.default_rng(7).standard_normal((16, 3, 1, 1)).astype(np.float32)
    nodes = [
        helper.make_node("AveragePool", ["input"], ["pooled"], kernel_shape=[32, 32], strides=[32, 32]),
        helper.make_node("Conv", ["pooled", "mix"], ["mixed"]),
        helper.make_node("Flatten", ["mixed"], ["output"], axis=1),
    ]
    graph = helper.make_graph(nodes, "appearance",
        [helper.make_tensor_value_info("input", TensorProto.FLOAT, ["N", 3, 256, 128])],
        [helper.make_tensor_value_info("output", TensorProto.FLOAT, ["N", 512])],
        initializer=[numpy_helper.from_array(mix, "mix")])
    return helper.make_model(graph, opset_imports=[helper.make_opsetid("", 17)])


save(appearance(), "src/main/assets/osnet_x0_25.onnx")
save(detector(), "src/test/resources/models/detector.onnx", "{0: 'person', 1: 'car'}")
save(detector(), "src/test/resources/models/detector-unnamed.onnx")
save(detector(64, 32), "src/test/resources/models/non-square.onnx", "{0: 'person', 1: 'car'}")
