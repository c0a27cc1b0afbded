#version 150

// One direction of a Gaussian blur over Radius texels of the same-size source.
uniform sampler2D DiffuseSampler;
uniform vec2 OutSize;
uniform vec2 BlurDir;
uniform int Radius;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 texelStep = BlurDir / OutSize;
    float sigma = max(float(Radius) * 0.5, 0.5);
    vec4 sum = vec4(0.0);
    float total = 0.0;
    for (int i = -Radius; i <= Radius; i++) {
        float weight = exp(-float(i * i) / (2.0 * sigma * sigma));
        sum += texture(DiffuseSampler, texCoord + texelStep * float(i)) * weight;
        total += weight;
    }
    fragColor = sum / total;
}
