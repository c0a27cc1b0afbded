#version 150

// Copies DiffuseSampler; the program's blend state decides how it lands on the destination.
uniform sampler2D DiffuseSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    fragColor = texture(DiffuseSampler, texCoord);
}
